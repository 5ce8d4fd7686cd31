package com.dortabex.center.ui.widget.seekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dortabex.center.R;

/**
 * Horizontal seek bar from min to max (attributes bsb_min and bsb_max). While the thumb is
 * dragged a bubble above it shows the value, unless setIsShowBubbleView(false). Every progress
 * set, by a drag or by setProgress, is reported to the OnProgressChangedListener.
 */
public class BubbleSeekBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float min;
    private final float max;
    private float progress;
    private boolean showBubble = true;
    private boolean dragging;
    private final float thumbRadius;
    private final float trackWidth;
    private OnProgressChangedListener listener;

    public BubbleSeekBar(Context context) {
        this(context, null);
    }

    public BubbleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BubbleSeekBar);
        min = a.getFloat(R.styleable.BubbleSeekBar_bsb_min, 0);
        max = a.getFloat(R.styleable.BubbleSeekBar_bsb_max, 100);
        a.recycle();
        progress = min;
        float density = getResources().getDisplayMetrics().density;
        thumbRadius = 8 * density;
        trackWidth = 3 * density;
        paint.setTextSize(12 * density);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public interface OnProgressChangedListener {
        void onProgressChanged(int progress, float progressFloat);

        void onStartTrackingTouch(int progress, float progressFloat);

        void onStopTrackingTouch(int progress, float progressFloat);
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        this.listener = listener;
    }

    public void setIsShowBubbleView(boolean show) {
        showBubble = show;
        invalidate();
    }

    public float getMin() {
        return min;
    }

    public float getMax() {
        return max;
    }

    /** Clamps to min..max and reports the result, even when it is unchanged. */
    public void setProgress(float value) {
        progress = Math.max(min, Math.min(max, value));
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(Math.round(progress), progress);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (thumbRadius * 6) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    private float trackLeft() {
        return getPaddingLeft() + thumbRadius;
    }

    private float trackRight() {
        return getWidth() - getPaddingRight() - thumbRadius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getHeight() - getPaddingBottom() - thumbRadius * 2;
        float left = trackLeft();
        float right = trackRight();
        float x = max > min ? left + (right - left) * (progress - min) / (max - min) : left;
        paint.setStrokeWidth(trackWidth);
        paint.setColor(getResources().getColor(R.color.seekbar_track));
        canvas.drawLine(left, cy, right, cy, paint);
        paint.setColor(getResources().getColor(R.color.seekbar_progress));
        canvas.drawLine(left, cy, x, cy, paint);
        canvas.drawCircle(x, cy, thumbRadius, paint);
        if (showBubble && dragging) {
            float bubbleY = cy - thumbRadius * 3;
            canvas.drawCircle(x, bubbleY, thumbRadius * 1.6f, paint);
            paint.setColor(getResources().getColor(R.color.cl_while));
            canvas.drawText(String.valueOf(Math.round(progress)), x, bubbleY - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                dragging = true;
                if (listener != null) {
                    listener.onStartTrackingTouch(Math.round(progress), progress);
                }
                setProgress(valueAt(event.getX()));
                return true;
            case MotionEvent.ACTION_MOVE:
                setProgress(valueAt(event.getX()));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                invalidate();
                if (listener != null) {
                    listener.onStopTrackingTouch(Math.round(progress), progress);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private float valueAt(float x) {
        float width = trackRight() - trackLeft();
        float fraction = width <= 0 ? 0 : (x - trackLeft()) / width;
        return min + (max - min) * Math.max(0, Math.min(1, fraction));
    }
}
