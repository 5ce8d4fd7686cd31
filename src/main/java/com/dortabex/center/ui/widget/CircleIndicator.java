package com.dortabex.center.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Round page dots whose count is taken from the pager's adapter.
 */
public class CircleIndicator extends TransformerIndicator {

    public CircleIndicator(Context context) {
        this(context, null);
    }

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        stretchSelected = false;
    }

    @Override
    public void setViewPager(ViewPager viewPager) {
        setIndicatorCount(viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount());
        super.setViewPager(viewPager);
    }
}
