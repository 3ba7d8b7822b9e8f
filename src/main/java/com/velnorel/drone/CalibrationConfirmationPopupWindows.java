/*
 * A popup that asks the user to confirm before calibrating. It inflates its own layout, wires two
 * buttons and hands a confirm tap to a callback the owner sets. The confirm button runs the
 * callback before dismissing, while the close button only dismisses, so closing never triggers the
 * callback.
 */
package com.velnorel.drone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

/**
 * Asks before calibrating the gyro; confirm runs the callback, and both buttons close the popup.
 */
public class CalibrationConfirmationPopupWindows extends PopupWindow {

    private View mDialogClose;
    private View mConfirmCalibration;

    private OnConfirmCallback confirmCallback;

    public CalibrationConfirmationPopupWindows(Context context) {
        super(context);
        // Inflated with a null parent, so the root's layout params are dropped; the wrap-content
        // width and height set below decide the popup's size.
        View view = LayoutInflater.from(context).inflate(R.layout.popup_windows_calibration_confirm, null);
        setContentView(view);
        init(view);
        setOutsideTouchable(true);
        setWidth(LayoutParams.WRAP_CONTENT);
        setHeight(LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(null);
    }

    private void init(View view) {
        mConfirmCalibration = view.findViewById(R.id.confirm_calibration);
        mConfirmCalibration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The callback is optional; when none is set, confirm behaves just like close.
                if (confirmCallback != null) {
                    confirmCallback.onConfirm();
                }
                dismiss();
            }
        });

        mDialogClose = view.findViewById(R.id.dialog_close);
        mDialogClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    /**
     * The click reads this field when the tap happens, so the callback can be set or replaced any
     * time before then.
     */
    public void setConfirmCallback(OnConfirmCallback confirmCallback) {
        this.confirmCallback = confirmCallback;
    }

    public interface OnConfirmCallback {
        void onConfirm();
    }
}
