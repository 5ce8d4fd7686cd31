package com.dortabex.center.ui.widget;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ScrollView;

/**
 * HeaderViewPager's link to the scrollable view of the current page: whether that view is at its
 * top, and handing it the rest of a fling once the header is hidden.
 */
public class ScrollableContainer {

    /** Implemented by the page that holds the scrollable view. */
    public interface ScrollableProvider {
        View getScrollableView();
    }

    private ScrollableProvider provider;
    private boolean hasOffset;
    private int firstItemPosition;
    private int offsetTop;

    public void setCurrentScrollableContainer(ScrollableProvider provider) {
        this.provider = provider;
    }

    private View getScrollableView() {
        return provider == null ? null : provider.getScrollableView();
    }

    /**
     * A list is at its top when the item at firstItemPosition is the first one shown and its top
     * is not above the offset (offsetTop, when the view above has one, else 0). Other views are at
     * the top when they cannot scroll up. No view counts as at the top.
     */
    public boolean isTop() {
        View view = getScrollableView();
        if (view == null) {
            return true;
        }
        int first = -1;
        if (view instanceof AbsListView) {
            first = ((AbsListView) view).getFirstVisiblePosition();
        } else if (view instanceof RecyclerView
                && ((RecyclerView) view).getLayoutManager() instanceof LinearLayoutManager) {
            first = ((LinearLayoutManager) ((RecyclerView) view).getLayoutManager()).findFirstVisibleItemPosition();
        }
        if (first < 0) {
            return !view.canScrollVertically(-1);
        }
        View firstChild = ((android.view.ViewGroup) view).getChildAt(0);
        int top = firstChild == null ? 0 : firstChild.getTop() - view.getPaddingTop();
        return first <= firstItemPosition && top >= (hasOffset ? offsetTop : 0);
    }

    /** Continues a fling in the scrollable view with the given velocity, distance and time. */
    public void smoothScrollBy(int velocityY, int distance, int duration) {
        View view = getScrollableView();
        if (view instanceof AbsListView) {
            ((AbsListView) view).smoothScrollBy(distance, duration);
        } else if (view instanceof RecyclerView) {
            ((RecyclerView) view).fling(0, velocityY);
        } else if (view instanceof ScrollView) {
            ((ScrollView) view).fling(velocityY);
        } else if (view instanceof WebView) {
            ((WebView) view).flingScroll(0, velocityY);
        } else if (view != null) {
            view.scrollBy(0, distance);
        }
    }

    public void setHasOffset(boolean hasOffset) {
        this.hasOffset = hasOffset;
    }

    public void setFirstItemPosition(int firstItemPosition) {
        this.firstItemPosition = firstItemPosition;
    }

    public void setOffsetTop(int offsetTop) {
        this.offsetTop = offsetTop;
    }
}
