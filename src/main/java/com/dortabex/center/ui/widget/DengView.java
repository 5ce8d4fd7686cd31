package com.dortabex.center.ui.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.view.Gravity;

import com.dortabex.center.R;

/**
 * Small round button that the float window shows in place of a minimized guide; a tap on it
 * brings the guide back.
 */
public class DengView extends AppCompatTextView {

    public DengView(Context context) {
        super(context);
        int size = getResources().getDimensionPixelSize(R.dimen.px100);
        setWidth(size);
        setHeight(size);
        setGravity(Gravity.CENTER);
        setText(R.string.guide_reopen);
        setTextColor(getResources().getColor(R.color.cl_while));
        setBackgroundResource(R.drawable.bg_deng_view);
    }
}
