package com.dortabex.center.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * Text in a ring that fills as a countdown runs: start() moves the progress from 0 to 100 in 100
 * steps over timeMillis, reporting each step to the listener; 100 means the time is up.
 */
public class CircleTextProgressbar extends AppCompatTextView {

    /** COUNT: the progress ring fills from 0 to 100 as the time passes. */
    public enum ProgressType {
        COUNT
    }

    public interface ProgressListener {
        void onProgress(int what, int progress);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private ProgressType progressType = ProgressType.COUNT;
    private long timeMillis = 3000;
    private int outLineWidth = 2;
    private int outLineColor = Color.BLACK;
    private int inCircleColor = Color.TRANSPARENT;
    private int progressColor = Color.BLUE;
    private int progressLineWidth = 8;
    private int progress;
    private int listenerWhat;
    private ProgressListener progressListener;

    private final Runnable progressStep = new Runnable() {
        @Override
        public void run() {
            progress++;
            invalidate();
            if (progress < 100) {
                postDelayed(this, timeMillis / 100);
            }
            if (progressListener != null) {
                progressListener.onProgress(listenerWhat, progress);
            }
        }
    };

    public CircleTextProgressbar(Context context) {
        this(context, null);
    }

    public CircleTextProgressbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(android.view.Gravity.CENTER);
    }

    public void setProgressType(ProgressType progressType) {
        this.progressType = progressType;
    }

    public void setTimeMillis(long timeMillis) {
        this.timeMillis = timeMillis;
    }

    public void setOutLineWidth(int outLineWidth) {
        this.outLineWidth = outLineWidth;
        invalidate();
    }

    public void setOutLineColor(int outLineColor) {
        this.outLineColor = outLineColor;
        invalidate();
    }

    public void setInCircleColor(int inCircleColor) {
        this.inCircleColor = inCircleColor;
        invalidate();
    }

    public void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
        invalidate();
    }

    public void setProgressLineWidth(int progressLineWidth) {
        this.progressLineWidth = progressLineWidth;
        invalidate();
    }

    /**
     * what is handed back unchanged with each progress value, so one listener can tell several
     * bars apart.
     */
    public void setProgressListener(int what, ProgressListener progressListener) {
        this.listenerWhat = what;
        this.progressListener = progressListener;
    }

    /** Restarts the countdown from 0. */
    public void start() {
        stop();
        progress = 0;
        invalidate();
        postDelayed(progressStep, timeMillis / 100);
    }

    /** Stops the countdown where it is; the listener gets no more calls. */
    public void stop() {
        removeCallbacks(progressStep);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int size = Math.min(getWidth(), getHeight());
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = size / 2f - outLineWidth;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(inCircleColor);
        canvas.drawCircle(cx, cy, radius, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(outLineWidth);
        paint.setColor(outLineColor);
        canvas.drawCircle(cx, cy, radius, paint);

        float arcRadius = size / 2f - progressLineWidth / 2f;
        arcBounds.set(cx - arcRadius, cy - arcRadius, cx + arcRadius, cy + arcRadius);
        paint.setStrokeWidth(progressLineWidth);
        paint.setColor(progressColor);
        canvas.drawArc(arcBounds, -90, 360 * progress / 100f, false, paint);

        super.onDraw(canvas);
    }
}
