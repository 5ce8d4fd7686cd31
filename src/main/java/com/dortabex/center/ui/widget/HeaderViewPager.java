/*
 * Collapses a header, the first child, by scrolling the whole layout up between 0 and maxY, and
 * hands leftover upward flings to an inner scrollable view. dispatchTouchEvent sees every touch
 * before the children. It decides for each gesture whether the move is vertical, moves the layout
 * with scrollBy, and on release starts a Scroller fling that computeScroll plays out frame by
 * frame. scrollBy and scrollTo clamp the offset, store it in currentOffset and report it to the
 * OnScrollListener. isStickied and the ScrollableContainer state decide whether the layout or the
 * inner view gets the motion. maxY is 0 until onMeasure runs.
 */
package com.dortabex.center.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.dortabex.center.R;

public class HeaderViewPager extends LinearLayout {

    private int topOffset = 0; // 滑动到顶部留多少距离
    /**
     * Set in onMeasure as header height minus topOffset; minY stays 0, so offsets run from 0
     * (header fully shown) to maxY (collapsed).
     */
    private int maxY = 0;
    private int minY = 0;

    private Scroller scroller;
    private View contentView;
    private int contentHeight;

    // 处理滑动逻辑的类
    private ScrollableContainer scrollableContainer;

    /**
     * downX and downY hold where the gesture began and give total travel to compare with
     * touchSlop; lastY is the previous move position, giving each move's delta.
     */
    private float downX, downY, lastY;
    // 是否点击在头部 true表示点击头部
    private boolean isClickHead;
    // 是否竖向滑动, false表示内容的左右滑动
    private boolean verticalScrollFlag = false;

    private OnScrollListener scrollListener;
    private boolean isScrolling;

    /**
     * Set at release to 1 when the finger was not moving down (header collapses) and to 2 when it
     * was moving down; computeScroll branches on it.
     */
    private int scrollState;
    private int currentOffset;
    //Average pixel value per second
    private int minFlingVelocity;
    private int maxFlingVelocity;
    private int touchSlop;
    private int lastScrollY;
    /**
     * Obtained on the first event of a gesture and recycled on UP or CANCEL, so each gesture
     * starts with a fresh velocity history.
     */
    private VelocityTracker velocityTracker;
    private int sdkVersion;

    public HeaderViewPager(Context context) {
        this(context, null);
    }

    public HeaderViewPager(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public HeaderViewPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Reads the first attribute of the styleable as topOffset in pixels, keeping 0 when it is
        // absent.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HeaderViewPager);
        topOffset = a.getDimensionPixelSize(0, topOffset);
        a.recycle();

        scroller = new Scroller(context);
        scrollableContainer = new ScrollableContainer();

        // 当前手机配置信息，以便在代码中使用
        ViewConfiguration configuration = ViewConfiguration.get(context);
        // 返回touchSlop，距离大于touchSlop时，就认为是touch move操作
        touchSlop = configuration.getScaledTouchSlop();
        // 最小滑动速度
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        // 最大滑动速度
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();

        sdkVersion = Build.VERSION.SDK_INT;
    }

    /**
     * 是否处理单击事件
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // 保证顶部clickable，才可以获取到事件的传递
        contentView = getChildAt(0);
        if (contentView != null && !contentView.isClickable()) {
            contentView.setClickable(true);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first child is measured without a null check, so the layout needs at least one
        // child.
        contentView = getChildAt(0);
        measureChildWithMargins(contentView, widthMeasureSpec, 0, 0, 0);
        contentHeight = contentView.getMeasuredHeight();
        // Example: a 300 px header and topOffset 50 give maxY 250; with 800 px offered, the layout
        // measures 1050 px tall.
        maxY = contentHeight - topOffset;
        // 测量高度时，应该把ScrollY的高度加上，否则会遮挡某些部分，因为我们是移动布局，而不是滑动ScrollY
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(
                        MeasureSpec.getSize(heightMeasureSpec) + maxY,
                        MeasureSpec.EXACTLY)
        );
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float currentX = ev.getX();
        float currentY = ev.getY();
        float scrollX = Math.abs(currentX - downX);
        float scrollY = Math.abs(currentY - downY);

        addVelocityTracker(ev);

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isScrolling = false;
                verticalScrollFlag = false;
                downX = currentX;
                downY = currentY;
                lastY = currentY;
                // Decided once per gesture: whether the touch landed on the visible part of the
                // header.
                updateClickHeadState((int) currentY, contentHeight, getScrollY());
                scroller.abortAnimation();
                break;
            case MotionEvent.ACTION_MOVE:
                if (isScrolling) break;
                // dy is positive when the finger moves up, which raises the offset and collapses
                // the header.
                float dy = lastY - currentY;
                lastY = currentY;

                // 水平距离超过touchSlop且大于竖直距离为水平滑动，反之为竖直滑动
                if (scrollX > touchSlop && scrollX > scrollY) {
                    // Travel within touchSlop leaves the flag as it was, and once an axis wins it
                    // holds until the other axis wins.
                    verticalScrollFlag = false;
                } else if (scrollY > touchSlop && scrollY > scrollX) {
                    verticalScrollFlag = true;
                }
                Log.d("XXXXXX", "HeaderViewPager verticalScrollFlag= " + verticalScrollFlag +
                        ", isStickied=" + !isStickied() +
                        ", mScrollable.isTop()=" + scrollableContainer.isTop() +
                        ", isClickHead=" + isClickHead);
                // 竖直滑动，且头部未完全隐藏、下层View已到顶部或点击在头部
                if (verticalScrollFlag && (!isStickied() || scrollableContainer.isTop() ||
                        isClickHead)) {
                    // Adding 0.5 rounds positive deltas to the nearest pixel; the clamping
                    // scrollBy keeps the offset within 0..maxY.
                    scrollBy(0, (int) (dy + 0.5));
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (verticalScrollFlag) {
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    float yVelocity = velocityTracker.getYVelocity();
                    scrollState = yVelocity > 0 ? 2 : 1;

                    // The velocity is negated because a downward finger lowers the offset; the
                    // fling bounds are open because scrollTo clamps every frame.
                    scroller.fling(
                            0, getScrollY(),
                            0, -(int) yVelocity,
                            0, 0,
                            -Integer.MAX_VALUE, Integer.MAX_VALUE
                    );
                    lastScrollY = getScrollY();
                    invalidate();
                    // After a real drag that began on the header, or while the header is not
                    // collapsed, children get CANCEL instead of UP so the drag is not taken as a
                    // tap; the same event object is then set back to UP.
                    if ((scrollX > touchSlop || scrollY > touchSlop) &&
                            (isClickHead || !isStickied())) {
                        ev.setAction(MotionEvent.ACTION_CANCEL);
                        boolean up = super.dispatchTouchEvent(ev);
                        ev.setAction(MotionEvent.ACTION_UP);
                        recycleVelocityTracker();
                        return up;
                    }
                }
                // 释放VelocityTracker
                recycleVelocityTracker();
                break;
            case MotionEvent.ACTION_CANCEL:
                // 释放VelocityTracker
                recycleVelocityTracker();
                break;
        }

        // Children still receive each event, but the layout reports it as handled so it keeps
        // receiving the rest of the gesture.
        super.dispatchTouchEvent(ev);
        return true;
    }


    /**
     * 检测当前是否在头部点击 isClickHead = true表示点击到头部了
     * @param downY
     * @param maxScrollY
     * @param currentY
     */
    private void updateClickHeadState(int downY, int maxScrollY, int currentY) {
        // Adds the scroll offset to the touch Y and compares the sum with the header height, which
        // arrives as the second argument; example: header 300 and offset 200, a touch at 90 gives
        // 290 (header) and one at 120 gives 320 (below it).
        isClickHead = (downY + currentY) <= maxScrollY;
    }


    private void addVelocityTracker(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
    }

    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    @Override
    public void computeScroll() {
        if ((scroller != null) && scroller.computeScrollOffset()) {
            int y = scroller.getCurrY();
            if (scrollState == 1) {//scroll heead
                // Once an upward fling has fully collapsed the header, the fling's remaining
                // distance and time go to the inner view so the motion continues there, and this
                // fling stops.
                if (isStickied()) {
                    int distance = scroller.getFinalY() - y;
                    int duration = getRemainingDuration(
                            scroller.getDuration(),
                            scroller.timePassed());
                    scrollableContainer.smoothScrollBy(
                            getScrollVelocity(distance, duration),
                            distance,
                            duration
                    );
                    scroller.abortAnimation();
                    return;
                }
                else {
                    // The fling began at getScrollY, so the Scroller Y is an absolute offset here.
                    scrollTo(0, y);
                    invalidate();
                }
            }
            else {//scroll content
                // A downward fling opens the header only while the inner view is at its top or the
                // gesture began on the header; otherwise the Scroller runs on but the layout stays
                // put.
                if (scrollableContainer.isTop() || isClickHead) {
                    // The per-frame delta is applied, so frames in which the header was held are
                    // not caught up later.
                    int dy = y - lastScrollY;
                    scrollTo(0, getScrollY() + dy);
                    if (currentOffset <= minY) {
                        scroller.abortAnimation();
                        return;
                    }
                }
                invalidate();
            }
            lastScrollY = y;
        }
    }

    @SuppressLint("NewApi")
    private int getScrollVelocity(int distance, int duration) {
        if (scroller == null) return 0;
        // On API 14 and above the Scroller's current speed is used; below that, the remaining
        // distance over the remaining time.
        if (sdkVersion >= 14) {
            return (int) (scroller.getCurrVelocity());
        }
        else {
            return (distance / duration);
        }
    }

    /**
     * 按偏移量移动，结果限制在 minY 到 maxY 之间
     *
     * @param dx
     * @param dy
     */
    @Override
    public void scrollBy(int dx, int dy) {
        // Example: maxY 250, offset 240 and dy 30 give target 270, clamped to 250, so the layout
        // moves 10 px; the platform scrollBy forwards to scrollTo, which tells the listener.
        int currentY = getScrollY();
        int newY = currentY + dy;
        int y = newY < maxY ? (newY > minY ? newY : minY) : maxY;
        super.scrollBy(dx, y - currentY);
    }

    /**
     * 滑动到指定 Y 位置
     *
     * @param x
     * @param y
     */
    @Override
    public void scrollTo(int x, int y) {
        currentOffset = y < maxY ? (y > minY ? y : minY) : maxY;
        if (scrollListener != null) {
            scrollListener.onScrollChanged(currentOffset, maxY);
        }
        super.scrollTo(x, currentOffset);
    }


    /**判断是否到顶
     * @return 是否到达顶部
     */
    public boolean isStickied() {
        return currentOffset == maxY;
    }

    /**获取头部高度
     * @return 头部最大高度
     */
    public int getMaxY() {
        return maxY;
    }



    /**
     * maxY is derived from topOffset only in onMeasure, so a new value applies from the next
     * measure pass.
     */
    public void setTopOffset(int topOffset) {
        this.topOffset = topOffset;
    }

    /**
     * These setters forward to the ScrollableContainer whose isTop and smoothScrollBy drive the
     * hand-off in dispatchTouchEvent and computeScroll.
     */
    public void setCurrentScrollableContainer(ScrollableContainer.ScrollableProvider scrollableContainer) {
        this.scrollableContainer.setCurrentScrollableContainer(scrollableContainer);
    }

    /** 设置上层View是否存在偏移量 */
    public void setHasOffset(boolean hasOffset){
        scrollableContainer.setHasOffset(hasOffset);
    }
    //ViewPager
    public void setFirstItemPosition(int firstItemPosition) {
        this.scrollableContainer.setFirstItemPosition(firstItemPosition);
    }
    // 设置上层View偏移量
    public void setOffsetTop(int offsetTop){
        this.scrollableContainer.setOffsetTop(offsetTop);
    }

    private int getRemainingDuration(int duration, int timePassed) {
        return (duration - timePassed);
    }

    /**
     * 对外监听滑动Y值
     * */
    public void setOnScrollListener(OnScrollListener listener){
        this.scrollListener = listener;
    }

    /**对外暴露的滑动事件 通过实现OnScrollListener接口监听滑动的Y值*/
    public interface OnScrollListener {
        /**
         * 滑动顶部的 Y 位置变化
         * @param currentY 已经滑动的距离Y，(0-maxY)
         * @param maxY 顶部最大可滑动的距离
         */
        void onScrollChanged(int currentY, int maxY);
    }
}
