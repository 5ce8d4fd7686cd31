/*
 * A hide-area indicator. Its hint text and hide icon are chosen once, when the view is built, from
 * BluetoothUtils.isKnownControllerMode. Selecting it shows the hold hint and schedules a
 * one-second fade of the circle after 500 ms. Deselecting cancels any pending fade and restores
 * the idle look. When a fade finishes, the registered OnCirAnimationListener is told.
 */
package com.dortabex.center.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortabex.center.R;
import com.dortabex.center.application.ZApplication;
import com.dortabex.center.common.view.ViewUtils;
import com.dortabex.center.utils.BluetoothUtils;

public class CirView extends LinearLayout {
	public TextView key1Text;
	public TextView key2Text;
	public RelativeLayout cirLayout;
	private ImageView hideImage;
	/**
	 * Holds the most recently scheduled fade so a later select or deselect can cancel it before it
	 * runs.
	 */
	private Runnable pendingFade;

	public CirView(Context context) {
		this(context, null);
	}

	public CirView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CirView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.cirview_item, this);
		cirLayout = (RelativeLayout) ViewUtils.findView(this, R.id.cir_layout);
		key2Text = (TextView) ViewUtils.findView(this, R.id.key_tv_2);
		key1Text = (TextView) ViewUtils.findView(this, R.id.key_tv_1);
		hideImage = (ImageView) ViewUtils.findView(this, R.id.hide_start);
		// Read only here, so later changes of controller mode do not update the hint or icon.
		if (BluetoothUtils.isKnownControllerMode()) {
			key2Text.setText(R.string.hold_menu_tip);
			hideImage.setImageResource(R.mipmap.hide_button_win);

		} else {
			key2Text.setText(R.string.hold_start_tip);
			hideImage.setImageResource(R.mipmap.hide_button);
		}
	}

	public void setHideSelected(boolean isSelected) {
		if (isSelected) {
			key1Text.setVisibility(GONE);
			key2Text.setVisibility(VISIBLE);
			hideImage.setVisibility(VISIBLE);
			cirLayout.setBackgroundResource(R.mipmap.hide_are_select);
			// Only the latest pending fade runs. Deselecting within 500 ms cancels it.
			ZApplication.cancelTask(pendingFade);
			pendingFade = new Runnable() {
				@Override
				public void run() {
					fadeOut(cirLayout);
				}
			};
			// Example: selecting at time 0 starts the fade at 500 ms, and the fade ends at 1500
			// ms.
			ZApplication.runDelayed(pendingFade, 500L);
		} else {
			ZApplication.cancelTask(pendingFade);
			key1Text.setVisibility(VISIBLE);
			key2Text.setVisibility(GONE);
			hideImage.setVisibility(GONE);
			cirLayout.setBackgroundResource(R.mipmap.hide_area);
		}
	}

	private void fadeOut(View view) {
		// Animates from fully opaque to fully transparent over 1000 ms. With fillAfter false, the
		// view is drawn opaque again once the animation ends.
		AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
		alphaAnimation.setDuration(1000L);
		alphaAnimation.setFillAfter(false);
		alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Fires only when a fade completes. Cancelling the pending runnable before 500 ms
				// means no fade starts and no callback is made.
				if (animationListener != null) {
					animationListener.onFadeEnd();
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		// Stops any running animation so a repeated fade restarts from full opacity.
		view.clearAnimation();
		view.startAnimation(alphaAnimation);
	}

	private OnCirAnimationListener animationListener;

	public void setOnCirAnimationListener(OnCirAnimationListener l) {
		this.animationListener = l;
	}

	public interface OnCirAnimationListener {
		void onFadeEnd();
	}
}
