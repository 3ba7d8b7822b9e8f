/*
 * Shows a popup that asks the user to confirm a flight command by sliding a seek bar almost to its
 * end, with a close view that just dismisses it. setCommandType stores the command and, for
 * landing or takeoff, swaps in matching backgrounds. The touch listener blanks the bar's
 * background while it is pressed and restores it on release. The change listener keeps a text
 * label riding above the thumb. Releasing at progress 98 or more runs the callback and dismisses
 * the popup, and the bar is always reset to 0 afterwards.
 */
package com.velnorel.drone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class FlightCommandConfirmationPopupWindows extends PopupWindow {
    /**
     * Command codes accepted by setCommandType; the code here only compares cmdType against them,
     * never uses their values.
     */
    public static final int CMD_STOP = 301;
    public static final int CMD_LANDING = 365;
    public static final int CMD_TAKEOFF = 643;

    private final Context context;

    private View mDialogClose;
    private View mConfirmTips;
    private SeekBar mConfirmSeekBar;
    private TextView mConfirmSeekBarThumb;
    private TextView mConfirmTitle;

    private OnConfirmCallback confirmCallback;

    // One of CMD_STOP, CMD_LANDING or CMD_TAKEOFF
    @Retention(RetentionPolicy.SOURCE)
    public @interface CommmandType  {}

    /**
     * Starts at 0, which equals none of the command codes, so until setCommandType is called a
     * release on the bar restores no background.
     */
    private @CommmandType int  cmdType;

    public FlightCommandConfirmationPopupWindows(Context context) {
        super(context);
        this.context = context;
        // Inflated with a null parent because a PopupWindow has no parent view; its size comes
        // from the WRAP_CONTENT calls below.
        View view = LayoutInflater.from(context).inflate(R.layout.popup_windows_flight_command_confirm, null);
        setContentView(view);
        init(view);
        setOutsideTouchable(true);
        setWidth(LayoutParams.WRAP_CONTENT);
        setHeight(LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(null);
    }

    private void init(View view) {
        mConfirmTips = view.findViewById(R.id.confirm_tips);
        mConfirmSeekBar = view.findViewById(R.id.confirm_seek_bar);
        mConfirmSeekBarThumb = view.findViewById(R.id.confirm_seek_bar_thumb);
        mConfirmSeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mConfirmSeekBar.setBackgroundResource(R.drawable.confirm_seekbar_null_bg);
                }
                // On release the command's own background comes back; CMD_STOP has no branch here,
                // so after a press on a stop popup the neutral background stays.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (cmdType == CMD_LANDING) {
                        mConfirmSeekBar.setBackgroundResource(R.drawable.confirm_seekbar_land_bg);
                    } else if (cmdType == CMD_TAKEOFF) {
                        mConfirmSeekBar.setBackgroundResource(R.drawable.confirm_seekbar_takeoff_bg);
                    }
                }
                // Returning false leaves the touch unconsumed, so the SeekBar still drags and the
                // change listener below still fires.
                return false;
            }
        });

        mConfirmSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Keeps the label thumb inside the bar. Integer maths on width*progress/max: with
                // width 400, max 100 and progress 50 the offset is 200, so the thumb is centred
                // there. Near either end it is pinned 5dp in from the edge instead.
                float x = (seekBar.getWidth() * progress / seekBar.getMax()) < mConfirmSeekBarThumb.getWidth() / 2 ?
                        seekBar.getX() + dip2px(context, 5) :
                        (seekBar.getWidth() * progress / seekBar.getMax()) > seekBar.getWidth() - mConfirmSeekBarThumb.getWidth() / 2 ?
                                seekBar.getX() + seekBar.getWidth() - mConfirmSeekBarThumb.getWidth() - dip2px(context, 5) :
                                seekBar.getX() + seekBar.getWidth() * progress / seekBar.getMax() - mConfirmSeekBarThumb.getWidth() / 2;
                // setX works in the parent's coordinates, which is why each branch above uses
                // seekBar.getX() as its base.
                mConfirmSeekBarThumb.setX(x);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The threshold compares raw progress, not a fraction of getMax(), so how far the
                // user must slide depends on the bar's max.
                if (mConfirmSeekBar.getProgress() >= 98) {
                    if (confirmCallback != null) {
                        confirmCallback.onConfirm();
                    }
                    // The callback runs first, while the popup is still showing, then the popup
                    // closes.
                    dismiss();
                }
                // Runs on every release, confirmed or not, so the slider snaps back; the progress
                // change also fires onProgressChanged, which returns the label to the left edge.
                mConfirmSeekBar.setProgress(0);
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
     * One slot: a later call replaces the callback, and with null a full slide still dismisses but
     * notifies nobody.
     */
    public void setConfirmCallback(OnConfirmCallback confirmCallback) {
        this.confirmCallback = confirmCallback;
    }

    public interface OnConfirmCallback {
        void onConfirm();
    }

    /**
     * Call this before showing, since the backgrounds and the release handling both depend on
     * cmdType.
     */
    public void setCommandType(@CommmandType int cmdType) {
        this.cmdType = cmdType;
        if(cmdType == CMD_STOP) {
            // Stop keeps the current tips and background
        }else if (cmdType == CMD_LANDING) {
            mConfirmTips.setBackgroundResource(R.drawable.popup_windows_land_tips);
            mConfirmSeekBar.setBackgroundResource(R.drawable.confirm_seekbar_land_bg);
        } else if (cmdType == CMD_TAKEOFF) {
            mConfirmTips.setBackgroundResource(R.drawable.popup_windows_takeoff_tips);
            mConfirmSeekBar.setBackgroundResource(R.drawable.confirm_seekbar_takeoff_bg);
        }
    }

    public @CommmandType int getCmdType() {
        return cmdType;
    }

    /**
     * Rounds to the nearest pixel: at density 2.75, 5dp gives 13.75 + 0.5 = 14.25, truncated to
     * 14.
     */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
