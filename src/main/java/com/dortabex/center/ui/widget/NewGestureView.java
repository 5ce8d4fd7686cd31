package com.dortabex.center.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;

import com.dortabex.center.bean.GestureHelper;
import com.dortabex.center.bean.GesturePoint;
import com.dortabex.center.bean.KeyMappingData;

import java.util.ArrayList;
import java.util.List;

/**
 * Records a gesture as one stroke (NewGesture) per finger: points with action 0 down, 2 move and
 * 1 up, timed in ms from the first touch of the recording. Record state: 0 nothing recorded (the
 * first touch starts recording), 1 recording, 2 finished (touches are kept off the game below).
 * Each stroke is drawn moved by its GestureHelper offset.
 */
public class NewGestureView extends View {

    public interface OnGestureListener {
        void onRecordStart();

        /**
         * A stroke ended (or is shown again); x, y is its first point without its offset.
         */
        void onPointRecorded(int index, float x, float y);

        void onEmptyGesture();
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final SparseIntArray strokeOfPointer = new SparseIntArray();
    private KeyMappingData.GestureProp gestureProp;
    private List<GestureHelper> gestureHelpers;
    private OnGestureListener listener;
    private int recordState;
    private long recordStart;
    /**
     * Uptime at which the running preview began, or 0.
     */
    private long previewStart;

    public NewGestureView(Context context) {
        this(context, null);
    }

    public NewGestureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.YELLOW);
        paint.setStrokeWidth(6f);
    }

    public void setRecordState(int recordState) {
        this.recordState = recordState;
    }

    public void setGestureData(KeyMappingData.GestureProp prop, List<GestureHelper> helpers) {
        refreshGesture(prop, helpers);
    }

    public void refreshGesture(KeyMappingData.GestureProp prop, List<GestureHelper> helpers) {
        gestureProp = prop;
        gestureHelpers = helpers;
        while (gestureHelpers.size() < gestureProp.getGestureList().size()) {
            gestureHelpers.add(new GestureHelper());
        }
        invalidate();
    }

    public void setGestureListener(OnGestureListener listener) {
        this.listener = listener;
    }

    /**
     * Reports the first point of every stroke again, so the owner shows their markers.
     */
    public void showPoints() {
        List<KeyMappingData.NewGesture> gestures = gestureProp.getGestureList();
        for (int i = 0; i < gestures.size(); i++) {
            GesturePoint first = gestures.get(i).getPosList().get(0);
            listener.onPointRecorded(i, first.getX(), first.getY());
        }
        invalidate();
    }

    public void reset() {
        previewStart = 0;
        invalidate();
    }

    /**
     * Replays the strokes in their recorded time; the markers come back when it ends.
     */
    public void startPreview() {
        previewStart = SystemClock.uptimeMillis();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (recordState == 2) {
            if (gestureProp.getGestureList().isEmpty()) {
                listener.onEmptyGesture();
            }
            return true;
        }
        int action = event.getActionMasked();
        if (recordState == 0 && action == MotionEvent.ACTION_DOWN) {
            recordStart = event.getEventTime();
            listener.onRecordStart();
        }
        long time = event.getEventTime() - recordStart;
        List<KeyMappingData.NewGesture> gestures = gestureProp.getGestureList();
        int index = event.getActionIndex();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                KeyMappingData.NewGesture gesture = new KeyMappingData.NewGesture();
                List<GesturePoint> points = new ArrayList<>();
                points.add(new GesturePoint(event.getX(index), event.getY(index), 0, time));
                gesture.setPosList(points);
                gestures.add(gesture);
                gestureHelpers.add(new GestureHelper());
                strokeOfPointer.put(event.getPointerId(index), gestures.size() - 1);
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getPointerCount(); i++) {
                    int stroke = strokeOfPointer.get(event.getPointerId(i), -1);
                    if (stroke >= 0) {
                        gestures.get(stroke).getPosList().add(new GesturePoint(event.getX(i), event.getY(i), 2, time));
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                int stroke = strokeOfPointer.get(event.getPointerId(index), -1);
                if (stroke >= 0) {
                    strokeOfPointer.delete(event.getPointerId(index));
                    List<GesturePoint> strokePoints = gestures.get(stroke).getPosList();
                    strokePoints.add(new GesturePoint(event.getX(index), event.getY(index), 1, time));
                    listener.onPointRecorded(stroke, strokePoints.get(0).getX(), strokePoints.get(0).getY());
                }
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (gestureProp == null) {
            return;
        }
        long elapsed = SystemClock.uptimeMillis() - previewStart;
        boolean previewing = previewStart > 0;
        long end = 0;
        List<KeyMappingData.NewGesture> gestures = gestureProp.getGestureList();
        for (int i = 0; i < gestures.size(); i++) {
            GestureHelper helper = gestureHelpers.get(i);
            GesturePoint last = null;
            for (GesturePoint point : gestures.get(i).getPosList()) {
                end = Math.max(end, point.getTime());
                if (previewing && point.getTime() > elapsed) {
                    break;
                }
                if (last != null) {
                    canvas.drawLine(last.getX() + helper.getOffsetX(), last.getY() + helper.getOffsetY(),
                            point.getX() + helper.getOffsetX(), point.getY() + helper.getOffsetY(), paint);
                }
                last = point;
            }
        }
        if (previewing) {
            if (elapsed <= end) {
                postInvalidateOnAnimation();
            } else {
                previewStart = 0;
                showPoints();
            }
        }
    }
}
