/*
 * Static helpers that show or hide views and look views up by resource id, returning them cast to
 * whatever type the caller assigns, optionally attaching a click listener in the same call.
 */
package com.dortabex.center.common.view;

import android.app.Activity;
import android.support.annotation.IdRes;
import android.view.View;

public class ViewUtils {

    public static float scale;

    public static void show(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public static void hide(View view) {
        view.setVisibility(View.GONE);
    }

    public static <V> V findView(Activity activity, @IdRes int id) {
        // The cast is unchecked, so asking for the wrong view type fails at the caller's
        // assignment, not here.
        return (V) activity.findViewById(id);
    }

    @IdRes
    public static <V> V findView(View view, @IdRes int id) {
        return (V) view.findViewById(id);
    }

    public static <V> V findViewAndBindClick(Activity activity, @IdRes int id,
                                             View.OnClickListener onClickListener) {
        // The id must exist in the activity's layout, because the listener is set on the result
        // without a null check.
        View view = activity.findViewById(id);
        view.setOnClickListener(onClickListener);
        return (V) view;
    }

    @IdRes
    public static <V> V findViewAndBindClick(View layout, @IdRes int id,
                                             View.OnClickListener onClickListener) {
        View view = layout.findViewById(id);
        view.setOnClickListener(onClickListener);
        return (V) view;
    }

}
