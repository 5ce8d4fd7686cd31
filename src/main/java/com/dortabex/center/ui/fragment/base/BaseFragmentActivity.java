/*
 * An activity base that, on Android N and later, wraps its base context through LocaleHelper. In
 * onCreate it applies the default theme, registers on the event bus, asks for a translucent status
 * bar on API 19 and later, sets the subclass layout and calls bindViews when getLayoutRes is
 * positive, and paints the navigation bar black on API 21 and later. Clicks on ivBack go back,
 * pause and resume are reported to MobclickAgent, and onDestroy unregisters from the bus, printing
 * any exception instead of throwing it.
 */
package com.dortabex.center.ui.fragment.base;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.umeng.analytics.MobclickAgent;
import com.dortabex.center.R;
import com.dortabex.center.application.LocaleHelper;
import com.dortabex.center.application.ThemeHelper;
import com.dortabex.center.business.otto.BusProvider;
import com.dortabex.center.common.view.ViewUtils;

public class BaseFragmentActivity extends FragmentActivity implements View.OnClickListener {
	/**
	 * Set by onNewIntent and cleared on the next onResume.
	 */
	private Intent homeIntent;

	@Override
	protected void attachBaseContext(Context newBase) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			super.attachBaseContext(LocaleHelper.wrapContext(newBase));
		} else {
			super.attachBaseContext(newBase);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is applied before setContentView, so the layout inflates with it.
		initTheme();
		BusProvider.register(this);
		initBeforeSetContentView();
		// The default of 0 means no content view is set and bindViews is skipped.
		if (getLayoutRes() > 0) {
			setContentView(getLayoutRes());
			bindViews();
		}
		
		setNavigationBarBgColor();
	}
	
	private void setNavigationBarBgColor(){
		 if(android.os.Build.VERSION.SDK_INT>=21){
	            getWindow().setNavigationBarColor(Color.parseColor("#000000"));
	        }
	}
	
	private void initTheme() {
		setTheme(ThemeHelper.getDefaultThemeStyle());
	}
	
	protected void initBeforeSetContentView(){
		if(Build.VERSION.SDK_INT>=19) {
			Window window = getWindow();
			window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.ivBack:
				onBackPressed();
				break;
		}
	}

	@LayoutRes protected int getLayoutRes(){
		return 0;
	}
	
	protected void bindViews(){}


	/**
	 * Searches the activity's own view hierarchy, so it only finds views after setContentView has
	 * run.
	 */
	protected <V> V findView(@IdRes int idResId) {
		return ViewUtils.findView(this, idResId);
	}

	protected <V> V findViewAttachOnclick(@IdRes int idResId) {
		return ViewUtils.findViewAndBindClick(this, idResId, this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onResume() {
		//友盟统计
		if(homeIntent!=null)
			homeIntent=null;
		
		super.onResume();
		 MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onDestroy() {
		try {
			BusProvider.unregister(this);
			super.onDestroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		homeIntent = intent;
	}
}
