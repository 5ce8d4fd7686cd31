/*
 * Records a touch gesture, drops a numbered draggable marker on each recorded point, and moves the
 * screen through the states held in recordState: 0 for nothing recorded, 1 for recording, and 2
 * for finished and editable. The gesture view's listener reports when recording starts and each
 * point as it is recorded. The bottom save button ends recording (1 to 2) or opens the GestureEdit
 * panel (state 2). A ten-minute timeout posted when recording starts forces state 2 if the user
 * never saves. gestureProp and gestureHelpers are shared by reference with NewGestureView,
 * GestureEdit and the GoBackListener, so clearing or dragging changes the caller's objects in
 * place.
 */
package com.dortabex.center.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dortabex.center.R;
import com.dortabex.center.application.AppState;
import com.dortabex.center.bean.GestureHelper;
import com.dortabex.center.bean.KeyMappingData;
import com.dortabex.center.common.prefs.SettingsStore;
import com.dortabex.center.common.view.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class GestureSettingView extends FrameLayout implements View.OnClickListener {
    public interface GoBackListener {

        /**
         * Receives the same prop and helper list objects this view was built with, including any
         * in-place edits made here.
         */
        void goBack(KeyMappingData.GestureProp prop, List<GestureHelper> helpers);

    }

    private FrameLayout indexLayout;
    private DragLinearLayout dragLayout;
    private TextView tipText, toastText;
    private RadioButton saveButton, previewButton, clearButton, backButton;
    private GoBackListener goBackListener;
    /**
     * Also mirrored into gestureView through setRecordState every time it changes, so both sides
     * agree on the state.
     */
    private int recordState = 0;//0,初次进入,没有保存，1开始保存，2保存结束，可以重新编辑
    private KeyMappingData.GestureProp gestureProp;
    private List<GestureHelper> gestureHelpers;
    private NewGestureView gestureView;
    /**
     * Pixel offsets subtracted from recorded coordinates to place markers inside indexLayout, and
     * added back when a drag ends.
     */
    private int marginX, marginY;
    /**
     * Marker position in this list equals the recorded point index, because addPointView appends
     * markers in index order and looks them up by index.
     */
    private List<DragTextView> pointViews = new ArrayList<DragTextView>();
    private boolean hideTip;
    private InterceptFrameLayout interceptLayout;
    private ImageView foldIcon;
    private RadioGroup radioGroup;
    private GestureEdit gestureEdit;
    private boolean expanded;
    /**
     * Does what pressing save does in state 1: switches to state 2, shows the edit label and icon,
     * and sets every marker to intercept. It is posted after a delay by startEditTimeout and
     * posted at once by onPreview.
     */
    private Runnable editTimeoutTask = new Runnable() {
        @Override
        public void run() {
            recordState = 2;
            gestureView.setRecordState(recordState);
            saveButton.setText(getResources().getText(R.string.edit));
            Drawable drawable = getResources().getDrawable(R.drawable.btn_select1);
            drawable.setBounds(0, 0, getResources().getDimensionPixelOffset(R.dimen.px35), getResources().getDimensionPixelOffset(R.dimen.px35));
            saveButton.setCompoundDrawables(drawable, null, null, null);
            tipText.setText(getResources().getText(R.string.adjust_edit_time));
            setAllPointsIntercept();
        }
    };
    /**
     * Hides the empty-gesture toast; onEmptyGesture reposts it so the toast stays 1.3 s after the
     * last empty gesture.
     */
    private Runnable hideToastTask = new Runnable() {
        @Override
        public void run() {
            toastText.setVisibility(View.GONE);
        }
    };

    public GestureSettingView(@NonNull Context context, KeyMappingData.GestureProp prop, List<GestureHelper> helpers, boolean isTablet) {
        super(context);
        this.gestureProp = prop;
        this.gestureHelpers = helpers;
        this.hideTip = isTablet;
        // initViews must run first, because setupGesture reads every view field it fills.
        initViews();
        setupGesture();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.gesture_setting_layout, this);
        tipText = (TextView) findViewById(R.id.tv_tip);
        interceptLayout = (InterceptFrameLayout) findViewById(R.id.interceptFrameLayout);
        dragLayout = findViewById(R.id.drag_layout);
        indexLayout = findViewById(R.id.index_layout);
        gestureView = (NewGestureView) findViewById(R.id.gesture_view);
        radioGroup = findViewById(R.id.radio_group);
        toastText = (TextView) findViewById(R.id.toast_tip);
        foldIcon = ViewUtils.findViewAndBindClick(this, R.id.zhedie, this);
        //底部按钮
        saveButton = ViewUtils.findViewAndBindClick(this, R.id.btn_save, this);
        previewButton = ViewUtils.findViewAndBindClick(this, R.id.btn_preview, this);
        clearButton = ViewUtils.findViewAndBindClick(this, R.id.btn_clear, this);
        backButton = ViewUtils.findViewAndBindClick(this, R.id.btn_back, this);
    }

    private void setupGesture() {

        marginX = getResources().getDimensionPixelOffset(R.dimen.px40);
        marginY = getResources().getDimensionPixelOffset(R.dimen.px90);

        // The drag bar is wrap-content wide and px120 high, with px60 as its top margin.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, getResources().getDimensionPixelOffset(R.dimen.px120));
        int lef = getResources().getDimensionPixelOffset(R.dimen.px60);
        // The drag bar's left margin grows by half of AppState.captureWidth. For example, progress 40
        // adds 20 px to the px60 margin.
        int progress = AppState.captureWidth / 2;
        int left = lef + progress;
        params.setMargins(left, getResources().getDimensionPixelOffset(R.dimen.px60), 0, 0);

        dragLayout.setLayoutParams(params);

        Drawable editDrawable = getResources().getDrawable(R.drawable.btn_select1);
        editDrawable.setBounds(0, 0, getResources().getDimensionPixelOffset(R.dimen.px35), getResources().getDimensionPixelOffset(R.dimen.px35));
        Drawable clearDrawable = getResources().getDrawable(R.drawable.btn_select2);
        clearDrawable.setBounds(0, 0, getResources().getDimensionPixelOffset(R.dimen.px35), getResources().getDimensionPixelOffset(R.dimen.px35));
        Drawable previewDrawable = getResources().getDrawable(R.drawable.btn_select4);
        previewDrawable.setBounds(0, 0, getResources().getDimensionPixelOffset(R.dimen.px35), getResources().getDimensionPixelOffset(R.dimen.px35));
        Drawable backDrawable = getResources().getDrawable(R.drawable.btn_select5);
        backDrawable.setBounds(0, 0, getResources().getDimensionPixelOffset(R.dimen.px35), getResources().getDimensionPixelOffset(R.dimen.px35));
        saveButton.setCompoundDrawables(editDrawable, null, null, null);
        previewButton.setCompoundDrawables(previewDrawable, null, null, null);
        clearButton.setCompoundDrawables(clearDrawable, null, null, null);
        backButton.setCompoundDrawables(backDrawable, null, null, null);

        gestureView.setGestureData(gestureProp, gestureHelpers);

        // Decoded only to size each marker to the point_bg image, which is also the marker's
        // background.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.point_bg);
        final int bitmapWidth = bitmap.getWidth();
        final int bitmapHeight = bitmap.getHeight();

        //录制监听
        gestureView.setGestureListener(new NewGestureView.OnGestureListener() {
            @Override
            public void onRecordStart() {
                tipText.setText(getResources().getText(R.string.save_record_tip));
                recordState = 1;
                gestureView.setRecordState(recordState);
                startEditTimeout();
            }

            @Override
            public void onPointRecorded(int index, float x, float y) {
                //每个点录制完成后对应index生成一个采点
                addPointView(bitmapWidth, bitmapHeight, index, x, y);

            }

            @Override
            public void onEmptyGesture() {
                // Cancelling before reposting restarts the 1300 ms countdown, so repeated empty
                // gestures keep the toast up; the text is set only while it is hidden.
                removeCallbacks(hideToastTask);
                if (toastText.getVisibility() == View.GONE) {
                    toastText.setText(getResources().getText(R.string.empty_gesture_tip));
                    toastText.setVisibility(View.VISIBLE);
                }
                postDelayed(hideToastTask, 1300L);
            }
        });
        //判断右上角按钮状态
        if (gestureProp.getGestureList().size() > 0) {
            recordState = 2;
            gestureView.setRecordState(recordState);
            tipText.setText(getResources().getText(R.string.adjust_edit_time));
            gestureView.showPoints();

        } else {
            saveButton.setText(getResources().getText(R.string.save));
            Drawable drawable = getResources().getDrawable(R.drawable.btn_select3);
            drawable.setBounds(0, 0, getResources().getDimensionPixelOffset(R.dimen.px35), getResources().getDimensionPixelOffset(R.dimen.px35));
            saveButton.setCompoundDrawables(drawable, null, null, null);
        }

        // hideTip comes from the constructor's isTablet flag.
        if (hideTip) {
            tipText.setVisibility(View.GONE);
        } else {
            tipText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.zhedie:
                toggleFold();
                break;
            case R.id.btn_save:
                onSave();
                break;
            case R.id.btn_preview:
                onPreview();
                break;
            case R.id.btn_clear:
                onClear();
                break;
            case R.id.btn_back:
                onBack();
                break;
        }
    }

    private void toggleFold() {
        // Expanded means folded away: the icon turns to 180 degrees and the button group hides.
        // setFillAfter keeps the icon at its end angle after the 300 ms animation.
        expanded = !expanded;
        if (expanded) {
            RotateAnimation rotateAnimation = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(300L);
            rotateAnimation.setFillAfter(true);
            foldIcon.startAnimation(rotateAnimation);
            radioGroup.setVisibility(View.GONE);
        } else {
            RotateAnimation rotateAnimation = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(300L);
            rotateAnimation.setFillAfter(true);
            foldIcon.startAnimation(rotateAnimation);
            radioGroup.setVisibility(View.VISIBLE);
        }
    }

    private void onSave() {

        // A one-time guide image appears only while the first_edit_gesture preference is still
        // true and the button shows the edit label. The preference is cleared before the guide is
        // shown, so the onSave call made when the guide is tapped skips this branch and carries on
        // to the state switch.
        if ((SettingsStore.getAppPrefs().getBoolean("first_edit_gesture", true) && saveButton.getText().toString().equals(getResources().getText(R.string.edit).toString()))) {
            interceptLayout.setVisibility(View.VISIBLE);

            SettingsStore.getAppPrefs().putBoolean("first_edit_gesture", false);
            List<Integer> res = new ArrayList<>();
            res.add(R.mipmap.first_gesture_edit);
            final GuideInjectView guideInjectView = new GuideInjectView(getContext(), res);
            guideInjectView.setOnItemClickListener(new GuideInjectView.OnItemClickListener() {
                @Override
                public void onItemClick() {
                    interceptLayout.removeView(guideInjectView);
                    interceptLayout.setVisibility(View.GONE);

                    onSave();
                }
            });
            interceptLayout.addView(guideInjectView);
            return;
        }
        switch (recordState) {
            // Nothing has been recorded yet, so saving does nothing.
            case 0:
                break;
            case 1:
                // Cancels the pending timeout so it cannot rerun the same switch to state 2 later.
                removeCallbacks(editTimeoutTask);
                saveButton.setText(getResources().getText(R.string.edit));
                Drawable editDrawable = getResources().getDrawable(R.drawable.btn_select1);
                editDrawable.setBounds(0, 0, getResources().getDimensionPixelOffset(R.dimen.px35), getResources().getDimensionPixelOffset(R.dimen.px35));
                saveButton.setCompoundDrawables(editDrawable, null, null, null);
                tipText.setText(getResources().getText(R.string.adjust_edit_time));
                recordState = 2;
                gestureView.setRecordState(recordState);
                setAllPointsIntercept();
                break;
            case 2:
                openGestureEdit();
                break;
        }
    }


    //打开编辑面板
    private void openGestureEdit() {

        // With no helpers there is nothing to edit, and the panel is not opened.
        if (gestureHelpers.size() > 0) {
            gestureEdit = new GestureEdit(getContext(), gestureHelpers, gestureProp, hideTip);
            LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            addView(gestureEdit, layoutParams);
            gestureEdit.setOnGestureEditListener(new GestureEdit.OnGestureEditListener() {
                @Override
                public void onFinish() {
                    removeView(gestureEdit);
                    indexLayout.setVisibility(View.VISIBLE);
                    dragLayout.setVisibility(View.VISIBLE);
                    gestureView.setVisibility(View.VISIBLE);//用来拦截
                    gestureView.reset();
                    gestureView.showPoints();//设置点的暂停状态
                }

                @Override
                public void onCancel() {
                    removeView(gestureEdit);
                    indexLayout.setVisibility(View.VISIBLE);
                    dragLayout.setVisibility(View.VISIBLE);
                    gestureView.setVisibility(View.VISIBLE);//用来拦截
                    gestureView.reset();
                    gestureView.showPoints();//设置点的暂停状态
                }
            });
            // The markers, drag bar and gesture view stay hidden while the panel is open. Finish
            // and cancel restore them the same way, then reset the gesture view and show its
            // points again.
            indexLayout.setVisibility(View.GONE);
            dragLayout.setVisibility(View.GONE);
            gestureView.setVisibility(View.GONE);//用来拦截
        }

    }

    //预览
    private void onPreview() {
        // All markers are dropped here, and addPointView creates new ones for any points recorded
        // afterwards.
        pointViews.clear();
        indexLayout.removeAllViews();
        if (gestureProp.getGestureList().size() > 0) {
            if (recordState != 2) {
                // Posted rather than called, so the switch to state 2 runs on a later turn of the
                // view's message queue, before or alongside preview start.
                post(editTimeoutTask);
            }
            gestureView.startPreview();
        }
    }

    //各种状态下的清空
    private void onClear() {
        // In state 0 there is nothing to clear. Otherwise the gesture list, delay and helpers are
        // emptied in place, which also empties the caller's lists, and the screen returns to its
        // first-entry look.
        if (recordState != 0) {
            removeCallbacks(editTimeoutTask);//防止异常放置
            recordState = 0;
            gestureView.setRecordState(recordState);
            gestureProp.getGestureList().clear();
            gestureProp.setGestureDelay(0L);
            gestureHelpers.clear();
            gestureView.refreshGesture(gestureProp, gestureHelpers);
            tipText.setText(getResources().getText(R.string.record_gesture_tip));
            saveButton.setText(getResources().getText(R.string.save));
            Drawable drawable = getResources().getDrawable(R.drawable.btn_select3);
            drawable.setBounds(0, 0, getResources().getDimensionPixelOffset(R.dimen.px35), getResources().getDimensionPixelOffset(R.dimen.px35));
            saveButton.setCompoundDrawables(drawable, null, null, null);
            pointViews.clear();
            indexLayout.removeAllViews();
        }
    }

    private void onBack() {
        //返回,gestureProp,gestureHelpers
        recordState = 2;
        gestureView.setRecordState(recordState);
        goBackListener.goBack(gestureProp, gestureHelpers);
    }

    //一次编辑完成，如果没有点完成状态，该定时器自动点击结束按钮
    private void startEditTimeout() {
        // 10 × 60 × 1000 = 600000 ms, which is ten minutes.
        postDelayed(editTimeoutTask, 10 * 60 * 1000L);
    }

    public void setGoBackListener(GoBackListener goBackListener) {
        this.goBackListener = goBackListener;
    }

    //添加一个采点
    private void addPointView(int bitmapWidth, int bitmapHeight, int index, final float x, final float y) {
        // An index already covered by a marker only makes it visible again, so re-recording does
        // not stack duplicate markers.
        if (index < pointViews.size()) {
            pointViews.get(index).setVisibility(View.VISIBLE);
        } else {
            final DragTextView pointView = new DragTextView(getContext(), index);
            TextPaint textPaint = pointView.getPaint();
            pointView.setPadding(0, getResources().getDimensionPixelSize(R.dimen.px18), 0, 0);
            pointView.setGravity(Gravity.CENTER_HORIZONTAL);

            textPaint.setFakeBoldText(true);
            pointView.setTextColor(getResources().getColor(R.color.cl_while));
            pointView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.px10));

            pointView.setBackgroundResource(R.mipmap.point_bg);
            pointView.setText("" + (index + 1));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(bitmapWidth, bitmapHeight);
            // gestureHelpers must already hold an entry for this index, or get throws
            // IndexOutOfBoundsException.
            final GestureHelper helper = gestureHelpers.get(index);
            // Marker left = x + offsetX − marginX. With x = 300, offsetX = 10 and marginX = 40,
            // leftMargin is 270.
            params.leftMargin = (int) x + helper.getOffsetX() - marginX;
            params.topMargin = (int) y + helper.getOffsetY() - marginY;


            indexLayout.addView(pointView, params);
            pointViews.add(pointView);
            pointView.setDragListener(new DragTextView.DragListener() {
                @Override
                public void onDragStart() {
                    // Redraws the gesture and hides the other markers so only the dragged one is
                    // visible during the drag.
                    gestureView.refreshGesture(gestureProp, gestureHelpers);
                    hideOtherPoints(pointView);
                }

                @Override
                public void onDragEnd(int pointIndex, int left, int top) {
                    showOtherPoints(pointView);
                    // Inverts the placement formula: offsetX = left + marginX − x. Dropping the
                    // example marker at left 290 gives 290 + 40 − 300 = 30, and the placement
                    // formula then yields 300 + 30 − 40 = 290 again.
                    helper.setOffsetX(left + marginX - (int) x);
                    helper.setOffsetY(top + marginY - (int) y);
                    gestureView.showPoints();
                }
            });

            // Markers created after recording has finished get the same intercept setting that
            // setAllPointsIntercept gives existing ones.
            if (recordState == 2) {
                pointView.setIntercept(true);
            }
        }

    }


    //拖拽时隐藏其他点
    private void hideOtherPoints(DragTextView dragPoint) {
        for (View view : pointViews) {
            if (view != dragPoint) {
                view.setVisibility(View.GONE);
            }
        }
    }

    //拖拽结束时显示其他点
    private void showOtherPoints(DragTextView dragPoint) {
        for (View view : pointViews) {
            if (view != dragPoint) {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setAllPointsIntercept() {
        for (DragTextView dragPoint : pointViews) {
            dragPoint.setIntercept(true);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes both pending tasks so neither runs against this view after it leaves the window.
        removeCallbacks(editTimeoutTask);// 防止泄露
        removeCallbacks(hideToastTask);
        super.onDetachedFromWindow();
    }
}
