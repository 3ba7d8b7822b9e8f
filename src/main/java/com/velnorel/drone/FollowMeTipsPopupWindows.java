/*
 * Shows a popup offering follow-me mode. The layout is inflated once in the constructor and wired
 * up by init. Tapping the confirm text runs the registered callback, if there is one, then
 * dismisses the popup. Tapping close only dismisses it. The callback can be set at any time before
 * the tap.
 */
package com.velnorel.drone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

public class FollowMeTipsPopupWindows extends PopupWindow {

    private final Context context;

    private View mDialogClose;
    private TextView mConfirmFollowMe;

    private OnConfirmCallback confirmCallback;

    public FollowMeTipsPopupWindows(Context context) {
        super(context);
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.popup_windows_follow_me_tips, null);
        setContentView(view);
        init(view);
        setOutsideTouchable(true);
        setWidth(LayoutParams.WRAP_CONTENT);
        setHeight(LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(null);
    }

    private void init(View view) {
        mConfirmFollowMe = view.findViewById(R.id.confirm_follow_me);
        mConfirmFollowMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no callback set, the tap simply closes the popup.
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
     * There is one slot, so a later call replaces any earlier callback.
     */
    public void setConfirmCallback(OnConfirmCallback confirmCallback) {
        this.confirmCallback = confirmCallback;
    }

    public interface OnConfirmCallback {
        void onConfirm();
    }

    /**
     * Converts dp to whole pixels, rounding to nearest: at density 1.5, 5dp gives 7.5 + 0.5 = 8.
     */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
