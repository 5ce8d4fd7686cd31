package com.dortabex.center.ui.widget;

import android.support.annotation.StringRes;
import android.view.View;
import android.widget.TextView;

import com.dortabex.center.R;

/**
 * The title bar of a page header (head_first, head_index or search_headbar_view): its title, and
 * the back button wired to the page's click listener.
 */
public class TitleBar {
    private final TextView titleText;
    private final View backView;

    public TitleBar(View root, View.OnClickListener listener) {
        this(root, false, listener);
    }

    /** search: the header is the search bar, whose back button is always shown. */
    public TitleBar(View root, boolean search, View.OnClickListener listener) {
        titleText = (TextView) root.findViewById(R.id.tvTitle);
        backView = root.findViewById(R.id.ivBack);
        if (backView != null) {
            backView.setOnClickListener(listener);
        }
    }

    public TitleBar setTitleRes(@StringRes int resId) {
        if (titleText != null) {
            titleText.setText(resId);
        }
        return this;
    }

    public TitleBar setTitleText(String title) {
        if (titleText != null) {
            titleText.setText(title);
        }
        return this;
    }

    /** Title and back button. */
    public TitleBar applyDefault() {
        if (backView != null) {
            backView.setVisibility(View.VISIBLE);
        }
        return this;
    }

    /** Title only. */
    public TitleBar applySimple() {
        if (backView != null) {
            backView.setVisibility(View.GONE);
        }
        return this;
    }
}
