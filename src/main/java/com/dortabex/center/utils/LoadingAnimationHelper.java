/*
 * Loads the R.anim.loading_anim animation with the given context and starts it on the view. A null
 * view or context makes the call do nothing.
 */
package com.dortabex.center.utils;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.dortabex.center.R;

/**
 * Starts the loading rotation animation on a view
 */
public class LoadingAnimationHelper {

    public static void startLoadingAnimation(View view, Context context){
        if(view == null || context == null){
            return;
        }
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.loading_anim);
        view.startAnimation(anim);
    }

}
