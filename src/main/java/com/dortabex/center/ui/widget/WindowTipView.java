package com.dortabex.center.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dortabex.center.R;
import com.dortabex.center.common.view.ViewUtils;

/**
 * Tip window content at the top of the screen: an event text and a count. It slides down into
 * view and back up out of it.
 */
public class WindowTipView extends FrameLayout {
    private static final long ANIM_DURATION = 300;
    private TextView eventText;
    private TextView countText;

    public WindowTipView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.window_tip_view, this);
        eventText = ViewUtils.findView(this, R.id.tv_tip_event);
        countText = ViewUtils.findView(this, R.id.tv_tip_count);
    }

    public void setEventText(String text) {
        eventText.setText(text);
    }

    public void setCountText(int count) {
        countText.setText(String.valueOf(count));
    }

    /** true slides the content in from above the top edge, false slides it back out. */
    public void playAnimation(boolean show) {
        int height = getResources().getDimensionPixelSize(R.dimen.px220);
        setTranslationY(show ? -height : 0);
        animate().translationY(show ? 0 : -height).setDuration(ANIM_DURATION).start();
    }

    public long getAnimDuration() {
        return ANIM_DURATION;
    }
}
