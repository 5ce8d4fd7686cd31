/*
 * An activity base with the same onCreate sequence as BaseFragmentActivity, but without locale
 * context wrapping or theme setup. It registers on the event bus, requests a translucent status
 * bar on API 19 and later, sets the subclass layout and calls bindViews when getLayoutRes is
 * positive, and paints the navigation bar black on API 21 and later. ivBack clicks go back, pause
 * and resume report to MobclickAgent, and onDestroy unregisters from the bus without catching
 * exceptions.
 */
package com.dortabex.center.ui.fragment.base;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.umeng.analytics.MobclickAgent;
import com.dortabex.center.R;
import com.dortabex.center.business.otto.BusProvider;

public class BaseFragmentActivity3 extends FragmentActivity implements View.OnClickListener {
	/**
	 * Set by onNewIntent and cleared on the next onResume.
	 */
	private Intent homeIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BusProvider.register(this);
		initBeforeSetContentView();
		// A layout of 0 skips both setContentView and bindViews.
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
		
		BusProvider.unregister(this);
		super.onDestroy();
		
	}

	@Override
	protected void onNewIntent(Intent intent) {
		homeIntent = intent;
	}
}
