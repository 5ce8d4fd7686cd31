package com.dortabex.center.ui.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Numbered marker of a gesture point. Once set to intercept, it takes touches and is dragged by
 * its margins, reporting where it was dropped; before that touches go through to the view below.
 */
public class DragTextView extends TextView {

    public interface DragListener {
        void onDragStart();

        void onDragEnd(int index, int left, int top);
    }

    private final int index;
    private DragListener dragListener;
    private boolean intercept;
    private float lastX, lastY;

    public DragTextView(Context context, int index) {
        super(context);
        this.index = index;
    }

    public void setDragListener(DragListener dragListener) {
        this.dragListener = dragListener;
    }

    public void setIntercept(boolean intercept) {
        this.intercept = intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!intercept) {
            return false;
        }
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragListener.onDragStart();
                break;
            case MotionEvent.ACTION_MOVE:
                params.leftMargin += (int) (event.getRawX() - lastX);
                params.topMargin += (int) (event.getRawY() - lastY);
                setLayoutParams(params);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragListener.onDragEnd(index, params.leftMargin, params.topMargin);
                break;
        }
        lastX = event.getRawX();
        lastY = event.getRawY();
        return true;
    }
}
