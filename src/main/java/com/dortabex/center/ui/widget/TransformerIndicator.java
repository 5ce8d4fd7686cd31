package com.dortabex.center.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.dortabex.center.R;

/**
 * Row of page dots under a ViewPager. The current page's dot is stretched to a bar, and the bar
 * moves to the next dot as the pages are swiped.
 */
public class TransformerIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF dot = new RectF();
    private final float dotSize;
    private int count;
    private int position;
    private float offset;
    /** False for plain round dots (CircleIndicator). */
    protected boolean stretchSelected = true;

    public TransformerIndicator(Context context) {
        this(context, null);
    }

    public TransformerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotSize = getResources().getDimension(R.dimen.indicator_dot);
    }

    public void setIndicatorCount(int count) {
        this.count = count;
        requestLayout();
        invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        viewPager.removeOnPageChangeListener(this);
        viewPager.addOnPageChangeListener(this);
        position = viewPager.getCurrentItem();
        offset = 0;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) (dotSize * (count * 2 + 1)) + getPaddingLeft() + getPaddingRight();
        int height = (int) dotSize + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (count <= 0) {
            return;
        }
        float step = dotSize * 2;
        float left = (getWidth() - step * count + dotSize) / 2f;
        float top = (getHeight() - dotSize) / 2f;
        paint.setColor(getResources().getColor(R.color.indicator_normal));
        for (int i = 0; i < count; i++) {
            dot.set(left + i * step, top, left + i * step + dotSize, top + dotSize);
            canvas.drawOval(dot, paint);
        }
        paint.setColor(getResources().getColor(R.color.indicator_selected));
        float start = left + (position + offset) * step;
        float stretch = stretchSelected ? dotSize : 0;
        dot.set(start - stretch / 2, top, start + dotSize + stretch / 2, top + dotSize);
        canvas.drawRoundRect(dot, dotSize / 2, dotSize / 2, paint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        this.position = position;
        this.offset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
