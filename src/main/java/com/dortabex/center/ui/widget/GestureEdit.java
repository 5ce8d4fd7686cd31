package com.dortabex.center.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortabex.center.R;
import com.dortabex.center.bean.GestureHelper;
import com.dortabex.center.bean.GesturePoint;
import com.dortabex.center.bean.KeyMappingData;
import com.dortabex.center.common.view.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Timing panel of a recorded gesture: one row per stroke with its start time, which "-" and "+"
 * move by 50 ms (never before 0), shifting the whole stroke. Finish keeps the new times, cancel
 * puts the old ones back.
 */
public class GestureEdit extends LinearLayout implements View.OnClickListener {

    public interface OnGestureEditListener {
        void onFinish();

        void onCancel();
    }

    private static final long STEP = 50L;

    private final KeyMappingData.GestureProp gestureProp;
    private final List<List<GesturePoint>> original = new ArrayList<>();
    private final List<TextView> timeViews = new ArrayList<>();
    private OnGestureEditListener listener;

    public GestureEdit(Context context, List<GestureHelper> helpers, KeyMappingData.GestureProp prop, boolean isTablet) {
        super(context);
        this.gestureProp = prop;
        setOrientation(VERTICAL);
        setBackgroundResource(R.drawable.bg_panel);
        LayoutInflater.from(context).inflate(R.layout.gesture_edit_layout, this);
        if (isTablet) {
            findViewById(R.id.gesture_edit_tip).setVisibility(GONE);
        }
        LinearLayout rows = ViewUtils.findView(this, R.id.gesture_edit_rows);
        List<KeyMappingData.NewGesture> gestures = prop.getGestureList();
        for (int i = 0; i < gestures.size(); i++) {
            original.add(new ArrayList<>(gestures.get(i).getPosList()));
            View row = LayoutInflater.from(context).inflate(R.layout.gesture_edit_item, rows, false);
            ((TextView) row.findViewById(R.id.gesture_edit_index)).setText(String.valueOf(i + 1));
            timeViews.add((TextView) row.findViewById(R.id.gesture_edit_time));
            row.findViewById(R.id.gesture_edit_min).setTag(-(i + 1));
            row.findViewById(R.id.gesture_edit_min).setOnClickListener(this);
            row.findViewById(R.id.gesture_edit_add).setTag(i + 1);
            row.findViewById(R.id.gesture_edit_add).setOnClickListener(this);
            rows.addView(row);
            showTime(i);
        }
        ViewUtils.findViewAndBindClick(this, R.id.gesture_edit_finish, this);
        ViewUtils.findViewAndBindClick(this, R.id.gesture_edit_cancel, this);
    }

    public void setOnGestureEditListener(OnGestureEditListener listener) {
        this.listener = listener;
    }

    private void showTime(int index) {
        timeViews.get(index).setText(gestureProp.getGestureList().get(index).getPosList().get(0).getTime() + " ms");
    }

    private void shift(int index, long delta) {
        List<GesturePoint> points = gestureProp.getGestureList().get(index).getPosList();
        delta = Math.max(delta, -points.get(0).getTime());
        for (int j = 0; j < points.size(); j++) {
            GesturePoint point = points.get(j);
            points.set(j, new GesturePoint(point.getX(), point.getY(), point.getAction(), point.getTime() + delta));
        }
        showTime(index);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.gesture_edit_finish) {
            listener.onFinish();
        } else if (v.getId() == R.id.gesture_edit_cancel) {
            for (int i = 0; i < original.size(); i++) {
                gestureProp.getGestureList().get(i).setPosList(original.get(i));
            }
            listener.onCancel();
        } else {
            int tag = (Integer) v.getTag();
            shift(Math.abs(tag) - 1, tag > 0 ? STEP : -STEP);
        }
    }
}
