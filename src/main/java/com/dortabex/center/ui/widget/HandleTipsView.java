package com.dortabex.center.ui.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.view.Gravity;

import com.dortabex.center.R;

/**
 * Tip bar that the float window shows at the top of the screen over a game.
 */
public class HandleTipsView extends AppCompatTextView {

    public HandleTipsView(Context context) {
        super(context);
        int padding = getResources().getDimensionPixelSize(R.dimen.px20);
        setPadding(padding, padding, padding, padding);
        setGravity(Gravity.CENTER);
        setTextColor(getResources().getColor(R.color.cl_while));
        setBackgroundResource(R.color.tips_bg);
    }

    public void setTips(String tips) {
        setText(tips);
    }
}
