/*
 * Drives the settings screen: it wires click handlers for cache cleanup, projection, mapping
 * reset, USB and overlay settings, language, theme, update check and the user agreement. It also
 * keeps the projection switch in step with AppState through Otto events. The cache size shown is
 * worked out off the main thread by the inner CacheSizeTask, both on open and after each cleanup.
 * Two uptime timestamps carry state between calls: one limits how often the mapping reset can run,
 * and the other lets onResume notice that USB settings did not open.
 */
package com.dortabex.center.ui.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.dortabex.center.R;
import com.dortabex.center.application.AppState;
import com.dortabex.center.application.LocaleHelper;
import com.dortabex.center.application.ZApplication;
import com.dortabex.center.business.device.InjectFileManager;
import com.dortabex.center.business.otto.BusProvider;
import com.dortabex.center.business.otto.CheckUpdateVersion;
import com.dortabex.center.business.otto.DeviceChangeEvent;
import com.dortabex.center.business.otto.InjectStatusEvent;
import com.dortabex.center.business.otto.ProjectionChangeEvent;
import com.dortabex.center.common.file.StorageDirs;
import com.dortabex.center.ui.activity.WebViewActivity;
import com.dortabex.center.ui.fragment.base.BaseFragment;
import com.dortabex.center.ui.gatt.GattManager2;
import com.dortabex.center.ui.inject.SocketClient;
import com.dortabex.center.ui.tools.ToolsHelper;
import com.dortabex.center.ui.widget.SwitchButton;
import com.dortabex.center.utils.CacheCleaner;
import com.dortabex.center.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 设置界面
 */
public class SettingFragment extends BaseFragment {
	private int permissionRequestCode = 1012;
	private TextView cacheSizeView;
	private SwitchButton projectionSwitch;
	/**
	 * Uptime of the last accepted mapping reset; 0 means none has happened yet.
	 */
	private long lastResetTime = 0;
	/**
	 * Set when a reset starts and cleared by the first InjectStatusEvent that arrives while the
	 * socket is connected.
	 */
	private boolean resettingMapping = false;
	private ProgressBar progressBar;

	public SettingFragment() {
	}

	@Override
	protected boolean useFirstHeader() {
		return true;
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.user_info_setting;
	}

	@Override
	public void bindView(View v) {
		// Title bar setup comes first, so the header exists before the rest of the views are
		// looked up.
		titleBarByRes(R.string.setting_title);
		defaultTitleBar();
		cacheSizeView = findView(R.id.tv_cache_size);
		projectionSwitch = (SwitchButton) findView(R.id.projectionSb);
		findViewAttachOnclick(R.id.btn_clean_all_cache);
		findViewAttachOnclick(R.id.setting_usb);
		findViewAttachOnclick(R.id.setting_window);
		findViewAttachOnclick(R.id.language_setting);
		findViewAttachOnclick(R.id.theme_setting);
		findViewAttachOnclick(R.id.btn_reset_mapping);
		findViewAttachOnclick(R.id.user_agreement_setting);
		findViewAttachOnclick(R.id.user_agreement_setting);
		// The switch is set without animation, so the screen opens already showing
		// AppState.isProjectionOn.
		projectionSwitch.setCheckedImmediatelyNoEvent(true);
		projectionSwitch.setAnimationDuration(0);
		projectionSwitch.setChecked(AppState.isProjectionOn);
		findViewAttachOnclick(R.id.projectionTouch);
		findViewAttachOnclick(R.id.tv_check_update);
		progressBar = findView(R.id.progress);
		// Sums the sizes of the internal cache (which holds Glide's disk cache and the search
		// history) and the request cache into tv_cache_size. A null location counts as zero.
		new CacheSizeTask(cacheSizeView).execute(getActivity().getCacheDir(), StorageDirs.getRequestDir());
	}

	@Override
	protected void loadData() {
		super.loadData();
	}

	/**
	 * Re-reads AppState.isProjectionOn so the switch follows state changed elsewhere.
	 * refreshProjectionScreen does the same for ProjectionChangeEvent.
	 */
	@com.squareup.otto.Subscribe
	public void refreshDevice(DeviceChangeEvent e) {
		projectionSwitch.setChecked(AppState.isProjectionOn);
	}

	@com.squareup.otto.Subscribe
	public void refreshProjectionScreen(ProjectionChangeEvent event) {
		projectionSwitch.setChecked(AppState.isProjectionOn);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_clean_all_cache:
			// 清除缓存
			ToastUtils.showToastRes(R.string.clean_loading);
			// Read once on the main thread, so the background job never calls getActivity after
			// the fragment may have detached.
			final Context appContext = getActivity().getApplicationContext();
			ZApplication.runTaskLow(new Runnable() {
				@Override
				public void run() {
					// Glide's disk cache clear must run off the main thread, which is why the
					// whole cleanup runs in the low-priority task.
					Glide.get(appContext).clearDiskCache();
					CacheCleaner.clearAppCache(appContext);
					ZApplication.runOnMainThread(new Runnable() {
						@Override
						public void run() {
							// The "done" toast waits 400 ms after cleanup, while the size is
							// recalculated at once.
							ZApplication.runDelayed(new Runnable() {
								@Override
								public void run() {
									ToastUtils.showToastRes(R.string.clean_over);
								}
							}, 400);
							new CacheSizeTask(cacheSizeView).execute(appContext.getCacheDir(),
									StorageDirs.getRequestDir());
						}
					});
				}
			});
			break;
		case R.id.projectionTouch:
			// Requests the opposite of the current AppState.isProjectionOn. The switch is not changed
			// here; it follows the change events handled above.
			if (!AppState.isProjectionOn) {
				GattManager2.getInstance().setProjectionScreen(true, true);
			} else {
				GattManager2.getInstance().setProjectionScreen(false, true);
			}
			break;
		// 重置映射
		case R.id.btn_reset_mapping:
			// Uptime is used so that wall-clock changes cannot bypass the limit. Clicks at 10000
			// and 13000 ms keep only the first, because the gap is 3000 and not > 5000; a click at
			// 15001 ms passes.
			long time = SystemClock.uptimeMillis();
			if (time - lastResetTime > 5000) {
				lastResetTime = time;
				resettingMapping = true;
				ToastUtils.showToastRes(R.string.resetting);
				// The success toast is not shown here; resetMappingEvent shows it once the inject
				// status reports a connection.
				InjectFileManager.getInstance().resetInject();
			}
			break;
		// USB 设置
		case R.id.setting_usb:
			openUsbSettings();
			break;
		// 悬浮窗设置
		case R.id.setting_window:
			openFloatWindowSetting();
			break;
		// 语言设置
		case R.id.language_setting:
			PageNavigator.openLanguageSettings(getContext());
			break;
		// 主题设置
		case R.id.theme_setting:
			PageNavigator.openPage(getContext(), 4176, null);
			break;
		// 检查更新
		case R.id.tv_check_update:
			// The bar is shown for about one second, and then the update check is posted on the
			// bus.
			progressBar.setVisibility(View.VISIBLE);
			ZApplication.runDelayed(new Runnable() {
				@Override
				public void run() {
					BusProvider.register(this);
					BusProvider.post(new CheckUpdateVersion());
					progressBar.setVisibility(View.GONE);
				}
			}, 1000);
			break;
		// 用户协议
		case R.id.user_agreement_setting:
			// The language code chooses which agreement page to load; Chinese gets its own page,
			// and every other language gets the second one.
			int languageCode = LocaleHelper.getLanguageCode(ZApplication.getAppContext());
			String url;
			if (LocaleHelper.LANGUAGE_CHINESE == languageCode) {
				url = "https://www.gamepad.example/userAgreementA.html";
			} else {
				url = "https://www.gamepad.example/userAgreementEni.html";
			}
			// WebViewActivity reads the url, barTitle and showTitleBar extras.
			Intent intent = new Intent(getContext(), WebViewActivity.class);
			intent.putExtra("url", url);
			intent.putExtra("barTitle", getResources().getText(R.string.terms_user));
			intent.putExtra("showTitleBar", true);
			getContext().startActivity(intent);
			break;
		}
	}

	@com.squareup.otto.Subscribe
	public void resetMappingEvent(InjectStatusEvent e) {
		// An event that arrives while the socket is disconnected leaves the flag set, so a later
		// event can still finish the reset.
		if (resettingMapping) {
			if (SocketClient.isConnect) {
				resettingMapping = false;
				ToastUtils.showToastRes(R.string.reset_finish);
			}
		}
	}

	/**
	 * Uptime when USB settings were last requested; onResume compares against it and then resets
	 * it to 0.
	 */
	private long lastSettingsOpenTime;

	@Override
	public void onResume() {
		super.onResume();
		// A resume within 300 ms of opening USB settings means they did not open (developer
		// options still hidden), so the device info page opens instead.
		// Resetting the time to 0 makes it fire only once per opening.
		if (SystemClock.uptimeMillis() - lastSettingsOpenTime < 300) {
			lastSettingsOpenTime = 0;
			ToolsHelper.openDeveloperSettingsFallback(getContext());
		}
	}

	private void openUsbSettings() {
		// Recorded before launching, so the 300 ms check in onResume measures from the launch
		// request.
		lastSettingsOpenTime = SystemClock.uptimeMillis();
		ToolsHelper.openDeveloperSettings(getContext(), null);
	}

	/**
	 * 打开悬浮窗设置界面
	 */
	private void openFloatWindowSetting() {
		try {
			String phoneModel = Build.MODEL;
			// The vendor permission screen is tried only on API 23 or later, and only when the
			// model string matches and that package is installed as a system app. Every other case
			// opens the app detail settings.
			if (Build.VERSION.SDK_INT >= 23) {
				if (phoneModel.contains("vivo X9")) {
					String iqooSecureName = "com.iqoo.secure";
					List<PackageInfo> systemPackages = getSystemPackages();
					String s = findSecureAppPackage(systemPackages);
					if (iqooSecureName.equals(s)) {
						try {
							launchComponent(s, "com.iqoo.secure.safeguard.SoftPermissionDetailActivity", "packagename",
									permissionRequestCode);
						} catch (Exception e) {
							ToolsHelper.openAppDetailSettings(getContext(), (String[]) null);
						}
					} else {
						ToolsHelper.openAppDetailSettings(getContext(), (String[]) null);
					}
				} else {
					ToolsHelper.openAppDetailSettings(getContext(), (String[]) null);
				}
			} else {
				ToolsHelper.openAppDetailSettings(getContext(), (String[]) null);
			}
		} catch (Exception e) {
			ToastUtils.showToastRes(R.string.float_window_open_failure);
		}
	}

	/**
	 * Returns the matching package name, or null when no package in the list has it.
	 */
	private String findSecureAppPackage(List<PackageInfo> applicationInfos) {
		for (PackageInfo applicationInfo : applicationInfos)
			if ("com.iqoo.secure".equals(applicationInfo.packageName))
				return applicationInfo.packageName;
		return null;
	}

	private List<PackageInfo> getSystemPackages() {
		PackageManager pm = ZApplication.getAppContext().getPackageManager();
		List<PackageInfo> systemPackages = new ArrayList<PackageInfo>();
		List<PackageInfo> allPackages = pm.getInstalledPackages(0);
		for (PackageInfo pi : allPackages) {
			// Keeps only packages flagged FLAG_SYSTEM, so a user-installed package with the same
			// name is not matched.
			if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
				systemPackages.add(pi);
			}
		}
		return systemPackages;
	}

	private void launchComponent(String packagename, String componentName, String parame, int requestCode) {
		// An empty package or class name returns silently without launching anything.
		if (TextUtils.isEmpty(packagename) || TextUtils.isEmpty(componentName)) {
			return;
		}
		Intent i = new Intent("/");
		ComponentName cm = new ComponentName(packagename, componentName);
		// The extra named by parame carries this app's package name; the action set next replaces
		// the one given to the constructor.
		i.putExtra(parame, getActivity().getPackageName());
		i.setComponent(cm);
		i.setAction("android.intent.action.VIEW");
		startActivity(i);
	}


	/**
	 * Adds up the sizes of the given files and directories on a worker thread, then writes the
	 * formatted total into the TextView it was built with.
	 */
	public class CacheSizeTask extends AsyncTask<File, Long, Long> {

		private final TextView sizeTextView;

		public CacheSizeTask(TextView textView) {
			sizeTextView = textView;
		}

		@Override
		protected void onPreExecute() {
			sizeTextView.setText("Calculating...");
		}

		@Override
		protected Long doInBackground(File... params) {
			try {
				long size = 0;
				for (File file : params) {
					// Reports the running total before each location is added, so the values seen
					// by showProgress are partial sums.
					publishProgress(size);
					size += getFileSize(file);
				}
				return size;
			} catch (final RuntimeException e) {
				final String message = String.format("Cannot get size of %s: %s", Arrays.toString(params), e);
				ZApplication.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						sizeTextView.setText("error");
						Toast.makeText(sizeTextView.getContext(), message, Toast.LENGTH_LONG).show();
					}
				});
				return 0L;
			}
		}

		@Override
		protected void onProgressUpdate(Long... values) {
			showProgress(values);
		}

		@Override
		protected void onPostExecute(Long result) {
			showSize(result);
		}

		protected void showProgress(Long... values) {
		}

		protected void showSize(Long result) {
			sizeTextView.setText(Formatter.formatFileSize(sizeTextView.getContext(), result));
		}

		/**
		 * Null counts as 0. Directories are walked recursively, and a directory whose listFiles
		 * returns null adds nothing. Files add their length in bytes.
		 */
		private long getFileSize(File file) {
			if (file == null)
				return 0;
			if (file.isDirectory()) {
				long totalSize = 0;
				File[] fs = file.listFiles();
				if (fs != null) {
					for (File f : fs) {
						totalSize += getFileSize(f);
					}
				}
				return totalSize;
			} else {
				return file.length();
			}
		}
	}
}
