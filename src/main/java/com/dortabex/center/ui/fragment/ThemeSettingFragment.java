/*
 * Runs the theme picker: a four-page ViewPager of theme previews, four tabs, and four tick icons.
 * The visible tick records the current choice. Tabs, pages and ticks share the indices 0 to 3, and
 * selectTab keeps all three in step whether the user taps a tab or swipes a page. The apply button
 * reads back which tick is visible and stores the matching ThemeHelper theme.
 */
package com.dortabex.center.ui.fragment;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortabex.center.R;
import com.dortabex.center.application.ThemeHelper;
import com.dortabex.center.ui.fragment.base.BaseFragment;
import com.dortabex.center.ui.widget.PagerAdapterBase;

import java.util.ArrayList;
import java.util.List;

// 换肤
public class ThemeSettingFragment extends BaseFragment {
	private TextView applyButton;
	private ImageView redIcon;
	private ImageView whiteRedIcon;
	private ImageView whiteBlueIcon;
	private ImageView whitePinkIcon;
	private ViewPager viewPager;
	private ThemePagerAdapter pagerAdapter;
	/**
	 * Preview images in page order; index n matches tab n and the nth tick icon.
	 */
	private List<Integer> styleResIds = new ArrayList<>();

	public static ThemeSettingFragment newInstance() {
		return new ThemeSettingFragment();
	}

	@Override
	protected boolean useFirstHeader() {
		return true;
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.fragment_theme_setting;
	}

	@Override
	public void bindView(View v) {
		titleBarByRes(R.string.select_theme);
		viewPager = findView(R.id.vp);
		applyButton = findViewAttachOnclick(R.id.tv_apply);
		findViewAttachOnclick(R.id.tab1);
		findViewAttachOnclick(R.id.tab2);
		findViewAttachOnclick(R.id.tab3);
		findViewAttachOnclick(R.id.tab4);
		redIcon = findView(R.id.iv_gou_red);
		whiteRedIcon = findView(R.id.iv_gou_w1red);
		whiteBlueIcon = findView(R.id.iv_gou_w1blue);
		whitePinkIcon = findView(R.id.iv_gou_w1pink);
		setupViewPager();
		// Runs after the adapter is set, so setCurrentItem has pages to move to.
		selectCurrentTheme();
	}

	private void selectCurrentTheme() {
		int defaultTheme = ThemeHelper.getDefaultTheme();
		// A theme that matches no case leaves every tick hidden and the pager on page 0, and then
		// Apply changes nothing until a tab is chosen.
		switch (defaultTheme) {
		case ThemeHelper.THEME_RED:
			viewPager.setCurrentItem(0);
			redIcon.setVisibility(View.VISIBLE);
			break;
		case ThemeHelper.THEME_WHITE_RED:
			viewPager.setCurrentItem(1);
			whiteRedIcon.setVisibility(View.VISIBLE);
			break;
		case ThemeHelper.THEME_WHITE_BLUE:
			viewPager.setCurrentItem(2);
			whiteBlueIcon.setVisibility(View.VISIBLE);
			break;
		case ThemeHelper.THEME_WHITE_PINK:
			viewPager.setCurrentItem(3);
			whitePinkIcon.setVisibility(View.VISIBLE);
			break;
		}
	}

	private void setupViewPager() {
		styleResIds.add(R.mipmap.style_default);
		styleResIds.add(R.mipmap.style_red);
		styleResIds.add(R.mipmap.style_blue);
		styleResIds.add(R.mipmap.style_pink);
		pagerAdapter = new ThemePagerAdapter(getContext(), styleResIds);
		viewPager.setAdapter(pagerAdapter);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				selectTab(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.tab1:
			selectTab(0);
			break;
		case R.id.tab2:
			selectTab(1);
			break;
		case R.id.tab3:
			selectTab(2);
			break;
		case R.id.tab4:
			selectTab(3);
			break;
		case R.id.tv_apply:
			// Checked in tab order; selectTab leaves exactly one tick visible, so only one branch
			// applies.
			if (redIcon.getVisibility() == View.VISIBLE) {
				ThemeHelper.setTheme(ThemeHelper.THEME_RED);
			} else if (whiteRedIcon.getVisibility() == View.VISIBLE) {
				ThemeHelper.setTheme(ThemeHelper.THEME_WHITE_RED);
			} else if (whiteBlueIcon.getVisibility() == View.VISIBLE) {
				ThemeHelper.setTheme(ThemeHelper.THEME_WHITE_BLUE);
			} else if (whitePinkIcon.getVisibility() == View.VISIBLE) {
				ThemeHelper.setTheme(ThemeHelper.THEME_WHITE_PINK);
			}
			break;
		}
	}

	private void selectTab(int p) {
		redIcon.setVisibility(p == 0 ? View.VISIBLE : View.GONE);
		whiteRedIcon.setVisibility(p == 1 ? View.VISIBLE : View.GONE);
		whiteBlueIcon.setVisibility(p == 2 ? View.VISIBLE : View.GONE);
		whitePinkIcon.setVisibility(p == 3 ? View.VISIBLE : View.GONE);
		// The guard stops a loop: setCurrentItem fires onPageSelected, which calls selectTab again
		// with the same index.
		if (viewPager.getCurrentItem() != p) {
			viewPager.setCurrentItem(p);
		}
		// Tabs 0 and 1 share the red button background; the others use blue and pink.
		if (p == 0 || p == 1) {
			applyButton.setBackgroundResource(R.drawable.bg_circle_theme_red_65);
		}
		if (p == 2) {
			applyButton.setBackgroundResource(R.drawable.bg_circle_theme_blue_65);
		}
		if (p == 3) {
			applyButton.setBackgroundResource(R.drawable.bg_circle_theme_pink_65);
		}
	}

	private class ThemePagerAdapter extends PagerAdapterBase {
		private Context context;
		private List<Integer> styles;
		/**
		 * Caches one ImageView per position, so a page that is created again reuses its view.
		 */
		private SparseArray<ImageView> imageViews = new SparseArray<>();

		private ThemePagerAdapter(Context context, List<Integer> styles) {
			this.context = context;
			this.styles = styles;
		}

		@Override
		public int getCount() {
			return styles == null ? 0 : styles.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView tvAdText = imageViews.get(position);
			if (tvAdText == null) {
				tvAdText = new ImageView(context);
				imageViews.put(position, tvAdText);
			}
			// The image is set again on each instantiation, even when the cached view is reused.
			tvAdText.setImageResource(styles.get(position));
			container.addView(tvAdText);
			return tvAdText;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(imageViews.get(position));
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself, so identity is the match rule.
			return view == object;
		}
	}
}
