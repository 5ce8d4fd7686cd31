/*
 * Shows one tip banner at a time across the top of the screen as a WindowManager overlay, and
 * queues tips that arrive while one is showing. Showing adds the view on the main thread, plays
 * its enter animation and schedules dismissTask 5000 ms later. dismissTask plays the exit
 * animation, waits for its duration, and then dismissCurrent removes the view, clears tipView and
 * shows the next queued tip. Tips are kept in a static FIFO queue that is shared by the single
 * instance.
 */
package com.dortabex.center.ui.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.dortabex.center.R;
import com.dortabex.center.application.ZApplication;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.Queue;

public class GlobalTipFloatWindow {
    /**
     * Removed in arrival order by dismissCurrent, one tip per dismissal.
     */
    public static Queue<Tips> pendingTips = new LinkedList<Tips>();
    private static final GlobalTipFloatWindow instance = new GlobalTipFloatWindow();
    private WindowManager windowManager = null;
    private WindowTipView tipView;
    /**
     * Created with no looper argument, so it runs on the looper of the thread that initializes
     * this class and builds the instance.
     */
    private Handler handler = new Handler();

    private GlobalTipFloatWindow() {
        windowManager = (WindowManager) ZApplication.getAppContext()
                .getSystemService(Context.WINDOW_SERVICE);
    }


    /**
     * When a tip is visible and enqueue is true, the tip is queued, and the tipView check below
     * then skips display. dismissCurrent passes false because it has just cleared tipView, so the
     * queued tip is shown directly.
     */
    private void showTip(final String event, final int count, boolean enqueue) {
        if (enqueue && tipView != null) {
            enqueueTip(event, count);
        }
        try {
            if (tipView == null) {
                ZApplication.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                        // 悬浮窗ui对象
                        tipView = new WindowTipView(ZApplication.getAppContext());
                        tipView.setEventText(event);
                        tipView.setCountText(count);
                        // 种类，都设置为这个TYPE_TOAST就好。
                        params.type = WindowManager.LayoutParams.TYPE_TOAST;
                        params.format = PixelFormat.TRANSLUCENT;
                        params.flags = params.flags | WindowManager.LayoutParams.FLAG_FULLSCREEN
                                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

                        // 有效区域
                        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        params.height = ZApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.px220);
                        params.gravity = Gravity.TOP;
                        // x,y 默认为0

                        // 显示
                        windowManager.addView(tipView, params);


                        tipView.playAnimation(true);

                        // Each tip stays up 5000 ms before its exit animation starts.
                        handler.postDelayed(dismissTask, 5000);

                    }
                });

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Runnable dismissTask = new Runnable() {
        @Override
        public void run() {
            tipView.playAnimation(false);
            // Removal waits for the exit animation's duration, so the view is not torn down
            // mid-animation.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handler.removeCallbacks(this);
                    dismissCurrent();
                }
            }, tipView.getAnimDuration());
        }
    };


    private void dismissCurrent() {
        if (tipView != null) {
            windowManager.removeView(tipView);
            tipView = null;
            // The next tip is shown only after the current view is removed, which keeps at most
            // one banner on screen.
            if (!pendingTips.isEmpty()) {
                Tips tips = pendingTips.poll();
                showTip(tips.getEvent(), tips.getCount(), false);
            }
        }
    }

    /**
     * An inner class that is not static, so each Tips holds a reference to the enclosing instance;
     * enqueueTip creates it through the singleton.
     */
    public class Tips implements Serializable {

        private String event;
        private int count;

        public Tips(String event, int count) {
            this.event = event;
            this.count = count;
        }

        public String getEvent() {
            return event;
        }

        public void setEvent(String event) {
            this.event = event;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }
    }

    private void enqueueTip(String text, int count) {
        Tips tips = new Tips(text, count);
        pendingTips.offer(tips);
    }
}
