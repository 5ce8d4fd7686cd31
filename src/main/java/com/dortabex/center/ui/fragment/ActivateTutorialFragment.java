/*
 * Runs the first-activation tutorial screen: it picks one of two modes from device and connection
 * state, sets the title to match, and then animates the title and page indicator into place. Once
 * the title animation ends, it adds the content view for the chosen mode to content_layout. The
 * mode chosen by updateTitle must be set before that animation ends, because showContentView and
 * onResume read it. Content views exist only after the animation finishes, so code that uses them
 * checks for null first.
 */
package com.dortabex.center.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortabex.center.R;
import com.dortabex.center.ui.fragment.base.BaseFragment;
import com.dortabex.center.ui.inject.SocketClient;
import com.dortabex.center.ui.widget.ActivateTypeSelectView;
import com.dortabex.center.ui.widget.FlowPermissionView;
import com.dortabex.center.utils.AppUtils;
import com.dortabex.center.utils.BluetoothUtils;

public class ActivateTutorialFragment extends BaseFragment {
	private TextView titleView;
	private ViewGroup contentLayout;
	private FlowPermissionView flowPermissionView;
	private ActivateTypeSelectView activateTypeView;
	/**
	 * Mode values stored in currentMode; until updateTitle runs, currentMode is 0 and matches
	 * neither.
	 */
	private final int modeFlow = 1;
	private final int modeActivate = 2;
	private int currentMode;

	public static ActivateTutorialFragment newInstance() {
		return new ActivateTutorialFragment();
	}

	@Override
	public void bindView(View v) {
		titleView = findView(R.id.tv_title);
		contentLayout = findView(R.id.content_layout);
		// Must run before the animation is scheduled, since its end callback builds the content
		// from currentMode.
		updateTitle();
		startEntranceAnimation();
	}

	private void updateTitle() {
		// Because && binds tighter than ||, this is true for an E1 device, or an open socket
		// connection, or the three-part case: unsupported device, supported version and
		// unsupported subclass.
		if (BluetoothUtils.isE1Device() || SocketClient.isConnect || !AppUtils.isSupportedDevice()
				&& BluetoothUtils.isVersionSupported() && !BluetoothUtils.isDeviceSubClassSupported()) {
			titleView.setText(R.string.start_float_window);
			currentMode = modeFlow;
		} else {
			currentMode = modeActivate;
			titleView.setText(R.string.mapping_activate);
		}
	}

	private void showContentView() {
		if (currentMode == modeFlow) {
			// Flow mode spans the full width and is only as tall as its content; activate mode is
			// added with the container's default layout params.
			flowPermissionView = new FlowPermissionView(getContext());
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			contentLayout.addView(flowPermissionView, params);
		} else {
			activateTypeView = new ActivateTypeSelectView(getContext());
			// The select view is handed the window's decor view, so it can work at whole-window
			// level.
			activateTypeView.setDecorView(getActivity().getWindow().getDecorView());
			contentLayout.addView(activateTypeView);
		}
	}

	private void startEntranceAnimation() {
		final View layoutTitle = findView(R.id.layout_title);
		final View titleText = findView(R.id.tv_title);

		final View pageView = findView(R.id.tv_page);

		// Views have no size until layout, so the offsets are worked out in a pre-draw callback,
		// when widths, heights and lefts are known.
		layoutTitle.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				// Removed at once so the animation is set up only on the first pre-draw pass.
				layoutTitle.getViewTreeObserver().removeOnPreDrawListener(this);
				View layoutTitleParent = (View) layoutTitle.getParent();
				int topMargin = getResources().getDimensionPixelSize(R.dimen.px20);
				// Shift that centres the title in its parent; for example, parent width 1000,
				// title width 200 and left 40 give (1000 - 200) / 2 - 40 = 360.
				int offsetTitleTextAxisX = (layoutTitleParent.getWidth() - titleText.getWidth()) / 2
						- titleText.getLeft();
				int offsetSnakeMoveingProgressAxisY = layoutTitleParent.getHeight() / 2;

				titleText.setTranslationX(offsetTitleTextAxisX);
				titleText.setTranslationY(offsetSnakeMoveingProgressAxisY);
				ObjectAnimator animatorTitleTextAlpha = ObjectAnimator.ofFloat(titleText, "alpha", 0f, 1f);
				ObjectAnimator animatorTitleTextPivotX = ObjectAnimator
						.ofFloat(titleText, "translationX", offsetTitleTextAxisX, 0f);
				ObjectAnimator animatorTitleTextPivotY = ObjectAnimator
						.ofFloat(titleText, "translationY", offsetSnakeMoveingProgressAxisY, 0f);
				animatorTitleTextAlpha.setDuration(1000);
				animatorTitleTextPivotX.setDuration(500);
				animatorTitleTextPivotY.setDuration(500);

				AnimatorSet animatorSet = new AnimatorSet();
				// Fades in over 1000 ms, then slides X and Y back to 0 together over 500 ms, for
				// 1500 ms in all.
				animatorSet.play(animatorTitleTextAlpha).before(animatorTitleTextPivotX);
				animatorSet.play(animatorTitleTextAlpha).before(animatorTitleTextPivotY);
				animatorSet.start();
				// Added after start(), but it still gets the end event because the set runs for
				// 1500 ms.
				animatorSet.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						// The fragment may have been detached during the animation; without this,
						// showContentView would call getContext and getActivity on a detached
						// fragment.
						if (getActivity() == null) {
							return;
						}
						showContentView();
					}
				});

				int pageViewX = (layoutTitleParent.getWidth() - pageView.getWidth()) / 2 - pageView.getLeft();
				// The page label starts just under the shifted title: half the parent height, plus
				// the title height, plus the px20 margin.
				int pageViewY = offsetSnakeMoveingProgressAxisY + titleText.getHeight() + topMargin;
				pageView.setTranslationX(pageViewX);
				pageView.setTranslationY(pageViewY);
				ObjectAnimator animatorPageAlpha = ObjectAnimator.ofFloat(pageView, "alpha", 0f, 1f);
				ObjectAnimator pageAlphaPivotX = ObjectAnimator
						.ofFloat(pageView, "translationX", pageViewX, 0f);
				ObjectAnimator animatorPagePivotY = ObjectAnimator.ofFloat(pageView, "translationY",
						pageViewY, 0f);
				animatorPageAlpha.setDuration(1000);
				pageAlphaPivotX.setDuration(500);
				animatorPagePivotY.setDuration(500);

				AnimatorSet animatorAlphaSet = new AnimatorSet();
				animatorAlphaSet.play(animatorPageAlpha).before(pageAlphaPivotX);
				animatorAlphaSet.play(animatorPageAlpha).before(animatorPagePivotY);
				animatorAlphaSet.start();

				// Returning false cancels this draw pass, so the first frame that is drawn already
				// has the translations applied.
				return false;
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Both content views are null until the entrance animation ends, so an early resume does
		// nothing.
		if (currentMode == modeFlow) {
			if (flowPermissionView != null) {
				flowPermissionView.refreshPermission();
			}
		} else if (currentMode == modeActivate) {
			if (activateTypeView != null) {
				activateTypeView.handleBackPress();
			}
		}
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.fragment_first_activate_tutorial;
	}
}
