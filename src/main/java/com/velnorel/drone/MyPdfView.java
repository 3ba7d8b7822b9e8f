/*
 * Extends the barteksc PDFView so that a listener hears when each touch gesture ends.
 * dispatchTouchEvent lets the library handle the event first. On ACTION_UP it then notifies the
 * registered listener, and it returns the library's result unchanged.
 */
package com.velnorel.drone;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.barteksc.pdfviewer.PDFView;

public class MyPdfView extends PDFView {

    public void setOnActionUpListener(OnActionUpListener onActionUpListener) {
        this.onActionUpListener = onActionUpListener;
    }

    public interface OnActionUpListener {
        void onActionUp();
    }

    private OnActionUpListener onActionUpListener;

    public MyPdfView(Context context, AttributeSet set) {
        super(context, set);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {

        boolean result = super.dispatchTouchEvent(e);
        if (e.getAction() == MotionEvent.ACTION_UP) {
            if (onActionUpListener != null) {
                onActionUpListener.onActionUp();
            }
        }
        return result;
    }


    @Override
    public void loadPages() {
        // Only delegates to the library, so page loading behaves as in PDFView.
        super.loadPages();
    }
}
