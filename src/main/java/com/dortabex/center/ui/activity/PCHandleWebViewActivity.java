/*
 * Hosts a web page for one controller and links that page to the Bluetooth layer in both
 * directions. Packets that arrive as GattResultEvent are hex-encoded and pushed into the page
 * through `pcHandleDidUpdateData`. The page calls back through the JsOperation bridge to send
 * commands, change the title bar, switch mode and profile, and open other screens. Mode, profile,
 * profile names, `handleName` and `modeSelectEnabled` are shared by the native selectors and the
 * bridge. The bean must be read from the intent before `initWebView` builds the URL, and
 * `pageLoaded` must be set by the first finished load before device data is forwarded.
 */
package com.dortabex.center.ui.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.dortabex.center.R;
import com.dortabex.center.application.AppState;
import com.dortabex.center.application.ServerConfig;
import com.dortabex.center.application.ZApplication;
import com.dortabex.center.bean.BaseItemBean;
import com.dortabex.center.bean.SecrowsBean;
import com.dortabex.center.business.otto.BatteryEvent;
import com.dortabex.center.business.otto.BleINFChangeEvent;
import com.dortabex.center.business.otto.DeviceChangeEvent;
import com.dortabex.center.business.otto.GattResultEvent;
import com.dortabex.center.business.otto.RefreshDeviceViewUIEvent;
import com.dortabex.center.common.prefs.SettingsStore;
import com.dortabex.center.ui.fragment.base.BaseFragmentActivity;
import com.dortabex.center.ui.fragment.PageNavigator;
import com.dortabex.center.ui.gatt.GattManager2;
import com.dortabex.center.ui.widget.dialog.ConfirmDialog;
import com.dortabex.center.ui.widget.dialog.OnItemSelectListener;
import com.dortabex.center.ui.widget.dialog.SelectPopup;
import com.dortabex.center.utils.AppUtils;
import com.dortabex.center.utils.BluetoothUtils;
import com.dortabex.center.utils.DeviceInfo2;
import com.dortabex.center.utils.DeviceInfoUtils;
import com.dortabex.center.utils.HexUtils;
import com.dortabex.center.utils.LogUtils2;
import com.dortabex.center.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 *  PC手柄
 */

public class PCHandleWebViewActivity extends BaseFragmentActivity {

	private WebView pageWebView;
	private ProgressBar progressBar;
	/**
	 * Set on every finished load, including one that reported an error, and never reset. It gates
	 * forwarding of GATT data and lets `handleBack` hand the back action to the page.
	 */
	private boolean pageLoaded = false;
	/**
	 * Set by any failed request reported to PageClient and never cleared, so after one failure the
	 * back action always closes the activity.
	 */
	private boolean loadError = false;
	private TextView detailsTitle;
	private ImageView setKeyButton;
	private TextView titleText;
	private ImageView titleImage;
	private SelectPopup selectPopup;
	/**
	 * Display names for profiles 0 to 3, indexed by profile. `showSelectPopup` reads indices 0 to
	 * 3, so this list must always hold four entries; `initData` and `handleProfileData` both keep
	 * it that way.
	 */
	private List<String> keyPositionNames;
	private View noviceView;
	/**
	 * Read once in `initData`; the support-call button refuses to open a dialog when this is
	 * false.
	 */
	private boolean hasTelephony;
	/**
	 * Taken from the "secrows" intent extra and may be null; every use checks for that first.
	 */
	private SecrowsBean handleBean;
	/**
	 * Shown in the bottom text of the mode popup. It is overwritten by `initWebView`, then
	 * `initData`, then any title the page sends.
	 */
	private String handleName = "";
	/**手柄模式，0：win，1：ns*/
	private int mode = 0;
	/**场景模式，0,1,2,3*/
	private int profile = 0;
	/**
	 * Key codes that `dispatchKeyEvent` swallows. The list stays empty until `initIgnoredKeys`
	 * runs at the end of `initData`.
	 */
	private List<Integer> ignoredKeyCodes = new ArrayList<>();

	@Override
	protected void initBeforeSetContentView() {
		super.initBeforeSetContentView();
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.activity_pc_handle_webview;
	}

	@Override
	protected void bindViews() {
		// Must run before `initWebView`, which takes the URL type and a first `handleName` from
		// this bean.
		handleBean = (SecrowsBean) getIntent().getSerializableExtra("secrows");
		pageWebView = (WebView) findView(R.id.pc_handle_webview);
		progressBar = (ProgressBar) findView(R.id.pc_handle_progress);
		findViewAttachOnclick(R.id.handler_mode_select);
		detailsTitle = (TextView) findView(R.id.handler_details_title);
		titleText = (TextView) findView(R.id.handler_title_text);
		titleImage = (ImageView) findView(R.id.handler_title_img);
		setKeyButton = (ImageView) findViewAttachOnclick(R.id.handler_set_key);
		noviceView = (View) findView(R.id.novice_re);
		findViewAttachOnclick(R.id.handler_details_back);

		// `initWebView` starts the page load before `initData` runs, so the `handleName` chosen in
		// `initData` replaces the one set during URL building.
		initWebView();
		initData();
	}

	/**
	 * Cleared by `changeWebTitle` when the page hides the title controls; both selectors ignore
	 * taps while it is false. It is written on the bridge thread and read on the main thread.
	 */
	private boolean modeSelectEnabled = true;
	private void initWebView() {
		WebSettings settings = pageWebView.getSettings();
		settings.setSupportZoom(true);          //支持缩放，默认为true
		settings.setBuiltInZoomControls(true);  //设置内置的缩放控件
		settings.setDomStorageEnabled(true);
		settings.setJavaScriptEnabled(true);
		// Network images stay blocked until `onPageFinished` unblocks them, so the page text loads
		// first.
		settings.setBlockNetworkImage(true);
		settings.setDatabaseEnabled(true);
		settings.setAppCacheEnabled(false);
		settings.setDisplayZoomControls(false);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setUseWideViewPort(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		settings.supportMultipleWindows();
		settings.setAllowFileAccess(true);
		// `setMixedContentMode` exists only from Lollipop on; any Throwable from the call is
		// swallowed so setup can continue.
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			}
		} catch (Throwable t) {
			// 忽略不支持的系统
		}
		// Exposed to scripts as `window.JsOperation`. Bridge methods run off the main thread,
		// which is why the ones that touch views post to `ZApplication.runOnMainThread`.
		pageWebView.addJavascriptInterface(new PCHandleWebViewActivity.JsBridge(), "JsOperation");
		pageWebView.setWebViewClient(new PCHandleWebViewActivity.PageClient());
		pageWebView.setWebChromeClient(new PCHandleWebViewActivity.MyWebChromeClient());
		// Default type value, used when there is no bean or the bean's upgrade mark is empty.
		String upgradeMark = "a1n2";
		if(handleBean!=null && !TextUtils.isEmpty(handleBean.getUpgradeMark())){
			upgradeMark=handleBean.getUpgradeMark();//由主页携带过来的
			handleName=handleBean.getHandleName();
		}
		if(BluetoothUtils.isKeypadDevice()){
			noviceView.setVisibility(View.GONE);
		}
		// For example, with mark "x" the page is handleUrl?type=x&language=en, or
		// secondAssistantUrl with the same query on keypad devices.
		String url=buildUrl(upgradeMark);
		LogUtils2.logDebug("urlurlurlurl",url);
		pageWebView.loadUrl(url);
	}

	/**
	 * The language is fixed to "en", and the mark is appended as it is, without URL encoding.
	 */
	private String buildUrl(String upgradeMark){
		String url = ServerConfig.handleUrl+"?type="+upgradeMark+"&language=en";
		if(BluetoothUtils.isKeypadDevice()){
			url = ServerConfig.secondAssistantUrl+"?type="+upgradeMark+"&language=en";
		}
		return url;
	}

	/**
	 * `onPageFinished` tests each finished URL against this prefix to decide whether to push the
	 * Bluetooth state.
	 */
	private String baseUrl=ServerConfig.handleUrl;
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		if(ignoredKeyCodes.indexOf(keyCode)>=0){
			//指定的几个keycode
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Subscribe
	public void deviceChangeByOtto(DeviceChangeEvent event) {
		// Pushes the current connection state into the page on every device change.
		notifyBluetoothState();
	}

	@Subscribe
	public void deviceInfoChangeByOtto(BleINFChangeEvent event) {

	}

	@Subscribe
	public void refreshBatteryStats(BatteryEvent event) {

	}

	@Subscribe
	public void gattResult(GattResultEvent event){
		// Each non-empty packet is forwarded as hex. One shape is filtered out: a packet of five
		// or more bytes whose byte 0 is 34 and byte 3 is 76 is dropped. Both constants are below
		// 128, so the signed byte compare matches the raw value.
		byte[] data = event.getData();
        if(data!=null && data.length>0){
            boolean valid = true;
            if(data.length>4){
                //第3位为76且第0位为34的数据不转发给H5
                int count=(int)data[3];
                if(count==76){
                    int head=(int)data[0];
                    if(head==34){
                        valid=false;
                    }
                }
            }
            // Packets that arrive before the first page load finishes are dropped, not queued.
            if(valid && pageLoaded){
                String string = HexUtils.bytesToHex(data);
                LogUtils2.logDebug(" gattResult = "+string);
                // The hex text contains only hex digits, so it can sit inside single quotes in the
                // script call.
                pageWebView.loadUrl("javascript:pcHandleDidUpdateData('"+string+"')");
            }
        }
	}

	@Subscribe
	public void refreshDeviceUI(RefreshDeviceViewUIEvent event) {
		
	}

	private void initData() {
		PackageManager pckManager = PCHandleWebViewActivity.this.getPackageManager();
		hasTelephony = pckManager.hasSystemFeature(
				PackageManager.FEATURE_TELEPHONY);
		keyPositionNames = new ArrayList<>();
		// The resource pattern is filled with the slot number, giving default names for slots 1 to
		// 4.
		keyPositionNames.add(String.format(getString(R.string.default_key_position),"1"));
		keyPositionNames.add(String.format(getString(R.string.default_key_position),"2"));
		keyPositionNames.add(String.format(getString(R.string.default_key_position),"3"));
		keyPositionNames.add(String.format(getString(R.string.default_key_position),"4"));
		if(BluetoothUtils.isT9()){
			// Element 0 is the mode and element 1 is the profile index, as read from GattManager2.
			int[] modeAndIndex = GattManager2.getInstance().getModeState();
			mode = modeAndIndex[0];
			setProfile(modeAndIndex[1]);
			//切换模式图片显示
			titleImage.setImageResource(mode==0? R.mipmap.pc_img_window: R.mipmap.pc_img_ns);
		}

		// The connected name from AppState wins when it is set. When there is no bean, AppState's
		// name is used even if it is empty; otherwise the bean's identification is used.
		if (!TextUtils.isEmpty(AppState.handleName) || handleBean==null) {
			handleName=AppState.handleName;
		}else
		{
			handleName=handleBean.getIdentification();
		}
		// Filled last, so until `bindViews` completes, `dispatchKeyEvent` passes every key
		// through.
		initIgnoredKeys();
	}

	/**
	 * Once a page has loaded without error, the page decides through `nativeGoBack`, which can
	 * answer with `webGoBack` or `pageFinish`. Otherwise the activity closes directly.
	 */
	private void handleBack() {
		if (pageLoaded && !loadError) {
			pageWebView.loadUrl("javascript:nativeGoBack()");
		} else {
			finish();
		}
	}

	/**
	 * Stores the index and picks its icon. Any value other than 1 to 3, including 0 and
	 * out-of-range values, shows the first icon. Neither the page nor the device is told of the
	 * change.
	 */
	private void setProfile(int indexPosition){
	    profile = indexPosition;
		int imgRes = R.mipmap.key_position_img1;
		switch (profile){
			case 1:
				imgRes = R.mipmap.key_position_img2;
				break;
			case 2:
				imgRes = R.mipmap.key_position_img3;
				break;
			case 3:
				imgRes = R.mipmap.key_position_img4;
				break;
		}
		setKeyButton.setImageResource(imgRes);
	}

	/**
	 * Button ids come from the page: 1 opens the connect page, 2 offers a support call, and 3
	 * opens a page for result with request code 4100. Any other id is ignored.
	 */
	private void handleButtonPress(int buttonId) {
		switch (buttonId) {
			case 1:
				PageNavigator.toConnectPage(PCHandleWebViewActivity.this);
				break;
			case 2:
				// Without telephony only a toast is shown, and no dialog opens.
				if(!hasTelephony){
					ToastUtils.showToastRes(R.string.handler_phone_error);
					return;
				}
				//提示
				new ConfirmDialog(PCHandleWebViewActivity.this)
						.withTitle(null)
						.withMessage(getString(R.string.handler_phone_dialog))
						.withClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(R.id.ok==v.getId()){
									//拨号
									try{
										// ACTION_DIAL opens the dialer with the number filled in
										// but does not place the call. If starting it throws, for
										// example when no dialer exists, the same error toast
										// appears.
										Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+getString(R.string.handler_phone_number)));
										startActivity(dialIntent);
									}catch (Exception e){
										ToastUtils.showToastRes(R.string.handler_phone_error);
									}
								}
							}
						}).show();
				break;
			case 3:
				// Button 3 does nothing when no bean was passed in.
				if(handleBean!=null){
					Bundle data=new Bundle();
					data.putString("id",handleBean.getId());
                    data.putString("name", "betop");
					data.putBoolean("isFinish",false);
                    data.putString("typeName",handleBean.getHandleName());
					data.putString("identification",handleBean.getIdentification());
					data.putBoolean("firstConnect",false);
                    LogUtils2.logInfo(getClass().getSimpleName()+"   id="+handleBean.getId()+" , typeName="+handleBean.getHandleName());
                    PageNavigator.openPageForResult(this, 4100, data);
				}
				break;
		}
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.handler_details_back :
				handleBack();
				break;
			case R.id.handler_mode_select :
				// While the page hides the title controls, taps on the mode selector are ignored.
				if(!modeSelectEnabled){
					return;
				}
				showSelectPopup("1", new OnItemSelectListener() {
					@Override
					public void onItemSelect(BaseItemBean item, int position) {
						// Picking the current mode does nothing. Otherwise the page gets the
						// 1-based mode, so position 1 sends `pcHandleModeChange(2)`.
						if(mode == position)
							return;
						mode = position;
						titleImage.setImageResource(item.getItemImg());

						pageWebView.loadUrl("javascript:pcHandleModeChange("+(mode+1)+")");
						// On T9 the profile follows GattManager2's stored index for the new mode,
						// but the page is not told that profile here.
						if(BluetoothUtils.isT9()){
							int index = GattManager2.getInstance().getModeIndex(mode);
							setProfile(index);
						}

					}
				});
				break;
			case R.id.handler_set_key:
				// Same guard as the mode selector.
				if(!modeSelectEnabled){
					return;
				}
				showSelectPopup("2", new OnItemSelectListener() {
					@Override
					public void onItemSelect(BaseItemBean item, int position) {
						// The page gets a 0-based profile with a 1-based mode: profile 2 in mode 1
						// sends `handleProfileChange(2, 2)`. On T9 the pair is also written to the
						// device.
						if(profile == position)
							return;
						profile = position;
						setKeyButton.setImageResource(item.getItemImg());
						pageWebView.loadUrl("javascript:handleProfileChange("+profile+", "+(mode+1)+")");
						if(BluetoothUtils.isT9()){
							GattManager2.getInstance().setKeyMode(mode,profile);
						}
					}
				});
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// Replaces the default behavior, so the back key never closes the activity without passing
		// through `handleBack`.
		handleBack();
	}

	private void notifyBluetoothState(){
		// The connected name is placed inside single quotes in the script call, so the page
		// receives it as a string argument.
		if (!TextUtils.isEmpty(AppState.handleName)) {
			//已连接
			pageWebView.loadUrl("javascript:pcHandleBluetoothStateConnected('"+AppState.handleName+"')");
		} else {
			//未连接
			pageWebView.loadUrl("javascript:pcHandleBluetoothStateDisConnected()");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (pageWebView != null) {
			// The page is told it is paused before the device command is sent; onDestroy sends the
			// same command again.
			pageWebView.loadUrl("javascript:onActivityPause(true)");
		}
		GattManager2.getInstance().sendH5Command("7312", "2002");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (pageWebView != null) {
			pageWebView.loadUrl("javascript:onActivityPause(false)");
		}
	}

	@Override
	protected void onDestroy() {
		if (pageWebView != null) {
			// Parent View
			ViewParent parent = pageWebView.getParent();
			if (parent != null) {
				((ViewGroup) parent).removeView(pageWebView);
			}
			pageWebView.stopLoading();
			pageWebView.getSettings().setJavaScriptEnabled(false);
			pageWebView.clearHistory();
			pageWebView.clearView();
			pageWebView.removeAllViews();
			try {
				pageWebView.destroy();
			} catch (Throwable t) {
				// 销毁失败时忽略
			}
		}
		// Device commands are sent whether or not the WebView existed; on T9 the mode is also
		// sent. `super.onDestroy` runs last.
		GattManager2.getInstance().sendH5Command("7312", "2002");
		if(BluetoothUtils.isT9()){
			GattManager2.getInstance().sendModeCommand();
		}
		super.onDestroy();
	}

	class PageClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Both overloads, the request-based one and the older string-based one, route through
			// `overrideUrl`, so the same host rule holds on every API level.
			return overrideUrl(request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return overrideUrl(Uri.parse(url));
		}

		/**
		 * Pages on the two configured hosts load inside the WebView. Anything else is handed to
		 * the system through ACTION_VIEW. True is returned even if no app can open it, so the
		 * WebView never loads a foreign URL.
		 */
		private boolean overrideUrl(Uri uri) {
			if (isHandlePageUrl(uri)) {
				return false;
			}
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			} catch (Exception e) {
				LogUtils2.logDebug("open url failed: " + uri);
			}
			return true;
		}

		/**
		 * Only http or https URLs whose host matches a configured host, ignoring case, count as
		 * the app's own pages. Port and path are ignored, and schemes such as tel or file always
		 * go to the system.
		 */
		private boolean isHandlePageUrl(Uri uri) {
			if (uri == null) {
				return false;
			}
			String scheme = uri.getScheme();
			String host = uri.getHost();
			if (host == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
				return false;
			}
			return host.equalsIgnoreCase(Uri.parse(ServerConfig.handleUrl).getHost())
					|| host.equalsIgnoreCase(Uri.parse(ServerConfig.secondAssistantUrl).getHost());
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			pageLoaded = true;
			// The connection state is pushed only for pages under the handle or second-assistant
			// URL, and it is pushed on every such load, including reloads.
			if (url.contains(baseUrl)||url.contains(ServerConfig.secondAssistantUrl)) {
				notifyBluetoothState();
			}
			progressBar.setVisibility(View.GONE);
			// Lifts the image block set in `initWebView`, once per finished load.
			pageWebView.getSettings().setBlockNetworkImage(false);
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// This overload also fires for failed subresources, so one broken image is enough to
			// set the flag.
			super.onReceivedError(view, request, error);
			loadError = true;
		}
	}

	class MyWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
		}
	}

	/**
	 * One popup is created lazily and reused. Type "1" lists the two modes with the current mode
	 * checked, and type "2" lists the four profiles with the current profile checked. The listener
	 * is replaced on each call, and the popup is always anchored below the key button.
	 */
	private void showSelectPopup(String type, OnItemSelectListener listener){
		if(selectPopup==null){
			selectPopup=new SelectPopup(this, null);
		}
		if ("1".equals(type)) {
			ArrayList<BaseItemBean> mode=new ArrayList<>();
			mode.add(new BaseItemBean(getString(R.string.setting_for_PC), "", R.mipmap.pc_img_window, 1,true));
			mode.add(new BaseItemBean(getString(R.string.setting_for_NS), "", R.mipmap.pc_img_ns, 2,false));
			selectPopup.setItems(mode,this.mode);
			selectPopup.setBottomText(String.format(getString(R.string.two_platforms), handleName));
		}else if ("2".equals(type)){
			ArrayList<BaseItemBean> profile=new ArrayList<>();

			profile.add(new BaseItemBean(keyPositionNames.get(0), "", R.mipmap.key_position_img1, 1,true));
			profile.add(new BaseItemBean(keyPositionNames.get(1), "", R.mipmap.key_position_img2, 2,false));
			profile.add(new BaseItemBean(keyPositionNames.get(2), "", R.mipmap.key_position_img3, 3,false));
			profile.add(new BaseItemBean(keyPositionNames.get(3), "", R.mipmap.key_position_img4, 4,false));
			selectPopup.setItems(profile,this.profile);
			// Any other type keeps the previous items.
			selectPopup.setBottomText(getString(R.string.pc_popup_bottom_text2));
		}
		selectPopup.setOnItemSelectListener(listener);
		selectPopup.showBelow(setKeyButton);
	}

	/**
	 * 通过webview与H5交互
	 */
	public class JsBridge {

		/**
		 * 作用：改变标题栏内容 -- 字符串
		 * @param changeWebTitle
		 */
		@JavascriptInterface
		public void changeWebTitle(final String changeWebTitle,final boolean isVisibility,final boolean isHiddeen) {
			// The flag changes immediately on the bridge thread, and the views follow on the main
			// thread. A true `isVisibility` hides the title image and text and disables both
			// selectors. A true `isHiddeen` makes the key button invisible while keeping its
			// space.
			modeSelectEnabled = !isVisibility;
			//主线程中，改变topBar UI
			ZApplication.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					// A null title keeps the current name and text.
					if (changeWebTitle != null) {
						handleName = changeWebTitle;
						detailsTitle.setText(changeWebTitle);
					}
					int visible = isVisibility ? View.GONE : View.VISIBLE;
					titleImage.setVisibility(visible);
					titleText.setVisibility(visible);
					int hidden = isHiddeen ? View.INVISIBLE : View.VISIBLE;
					setKeyButton.setVisibility(hidden);
				}
			});
		}

		/**
		 * 作用：发送数据至BLE
		 *
		 * @param commandId
		 */
		@JavascriptInterface
		public void pcHandleSendData(final String commandId, final String commandArray) {
			// Passed straight through on the bridge thread, with no main-thread hop and no check
			// on the arguments.
			GattManager2.getInstance().sendH5Command(commandId,commandArray);
		}

		/**
		 * 作用：传输设备信息给H5
		 * @return String
		 */
		@JavascriptInterface
		public String getDeviceInfo() {
			String phoneType = DeviceInfoUtils.getPhoneModel();
			String phoneVersion = DeviceInfoUtils.getSystemVersion();
			String phoneBrand = DeviceInfo2.getBrandModel();
			if(phoneBrand.contains("_")){
				String split = phoneBrand.split("_")[1];
				phoneBrand=split;
			}
			phoneBrand =DeviceInfo2.getBrand()+"-"+phoneBrand;
			int appVersionCode = AppUtils.getVersionCode(PCHandleWebViewActivity.this);
			String deviceInfoStr = "";
			// Returns JSON with handleName, phoneModel, systemVer, firmwareVer and appVer. If a
			// put fails, an empty string is returned instead.
			JSONObject deviceInfoJson = new JSONObject();
			try {
				deviceInfoJson.put("handleName", AppState.handleName);
				deviceInfoJson.put("phoneModel", phoneType);
				deviceInfoJson.put("systemVer", phoneVersion);
				deviceInfoJson.put("firmwareVer", GattManager2.versionText);
				deviceInfoJson.put("appVer", appVersionCode);
				deviceInfoStr = deviceInfoJson.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return deviceInfoStr;
		}

		/**
		 * 作用：网页按钮事件
		 *
		 * @param btnCount
		 */
		@JavascriptInterface
		public void webButtonPressEvent(final int btnCount) {
			ZApplication.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					handleButtonPress(btnCount);
				}
			});
		}

		/**
		 * webview  --- goBack
		 *
		 * @param haveCanGoBack 是否还能继续返回
		 */
		@JavascriptInterface
		public void webGoBack(final boolean haveCanGoBack) {
			ZApplication.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					// A false argument does nothing. A true one steps back in the WebView history,
					// or closes the activity when no history is left.
					if (haveCanGoBack) {
						if (pageWebView.canGoBack()){
                            pageWebView.goBack();
                        }else {
                            finish();
                        }
					}
				}
			});
		}

		/**
		 * 获取手柄详情id
		 * @return
		 */
		@JavascriptInterface
		public String getHandleFaqId(){
			// An empty string is returned when no bean was passed in.
			if(handleBean!=null){
				return handleBean.getId();
			}
			return "";
		}


		/**
		 * <p>手柄模式</p>
		 * @param mode 手柄模式 1：windows，2：switch
		 */
		@JavascriptInterface
		public void handleModel(final int mode) {
			//主线程中，改变topBar UI
			ZApplication.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					// The page sends a 1-based mode: 1 becomes 0 with the Windows icon, and 2
					// becomes 1 with the NS icon. Any other value still shows the NS icon.
					PCHandleWebViewActivity.this.mode = mode-1;
					if(titleImage!=null){
						titleImage.setImageResource(PCHandleWebViewActivity.this.mode==0? R.mipmap.pc_img_window: R.mipmap.pc_img_ns);
					}
				}
			});
		}
		/**
		 * <p>配置名称</p>
		 * @param profile 配置
		 * @param keyPositionNames  配置名称
		 */
		@JavascriptInterface
		public void handleProfileData(final int profile, final String[] keyPositionNames) {
			//主线程中，改变topBar UI
			ZApplication.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					// Non-T9 devices take the profile from the page, while T9 keeps the profile
					// read from the device. Either way, the names are rebuilt below.
					if(!BluetoothUtils.isT9()){
						setProfile(profile);
					}
					// Exactly four names are rebuilt. A page name is kept unless it is empty or
					// contains the default marker text, and any slot without a usable name gets
					// its numbered default. For example, ["A", "", "C"] becomes A, default 2, C,
					// default 4. Names past the fourth are ignored.
					PCHandleWebViewActivity.this.keyPositionNames.clear();
					if(keyPositionNames!=null && keyPositionNames.length>0){

						for (int i = 0; i <4; i++) {
							if (i<keyPositionNames.length && !TextUtils.isEmpty(keyPositionNames[i]) && !keyPositionNames[i].contains("默认")) {
								PCHandleWebViewActivity.this.keyPositionNames.add(keyPositionNames[i]);
							} else {
								PCHandleWebViewActivity.this.keyPositionNames.add(String.format(getString(R.string.default_key_position),String.valueOf(i+1)));
							}
						}
					} else {
						PCHandleWebViewActivity.this.keyPositionNames.add(String.format(getString(R.string.default_key_position),"1"));
						PCHandleWebViewActivity.this.keyPositionNames.add(String.format(getString(R.string.default_key_position),"2"));
						PCHandleWebViewActivity.this.keyPositionNames.add(String.format(getString(R.string.default_key_position),"3"));
						PCHandleWebViewActivity.this.keyPositionNames.add(String.format(getString(R.string.default_key_position),"4"));
					}
				}
			});
		}

		/**
		 * 配置分组(模式、配置)切换
		 */
		@JavascriptInterface
		public void changeModelAndProfile(final int mode,final int profile){
			ZApplication.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					// The mode here is 0-based, unlike in `handleModel`. Icons change only when
					// something differs, but the pair is written to the device on every call.
					if(PCHandleWebViewActivity.this.mode != mode || PCHandleWebViewActivity.this.profile != profile){
						PCHandleWebViewActivity.this.mode = mode;
						setProfile(profile);
						titleImage.setImageResource(PCHandleWebViewActivity.this.mode==0? R.mipmap.pc_img_window: R.mipmap.pc_img_ns);
					}
					GattManager2.getInstance().setKeyMode(PCHandleWebViewActivity.this.mode,PCHandleWebViewActivity.this.profile);
				}
			});
		}

		/**
		 * 获取配置分组选定
		 */
		@JavascriptInterface
		public String getModelAndProfile(){
			// Returns the 0-based mode and the profile as JSON, read from the bridge thread. If
			// building the JSON fails, an empty string is returned.
			String modelAndProfile = "";
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("mode",mode);
				jsonObject.put("profile",profile);
				modelAndProfile = jsonObject.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return modelAndProfile;
		}

		/*
		 * 保存当前音效设置json
		 */
		@JavascriptInterface
		public void saveSoundEffect(String audioJson){
			// One fixed preference key holds the page's JSON as received; `getSoundEffect` reads
			// it back and returns an empty string when it is unset.
			SettingsStore.getInstance().putString("custom_audio_json_zs_t9",audioJson);
		}

		/**
		 * 获取本地音效设置json
		 */
		@JavascriptInterface
		public String getSoundEffect(){
			return SettingsStore.getInstance().getString("custom_audio_json_zs_t9","");
		}

		/**
		 * faq详情
		 * @param linkUrl
		 */
		@JavascriptInterface
		public void handleJumpFaqDetail(final String linkUrl,final String titleName){
			ZApplication.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
					intent.putExtra("url", linkUrl);
					intent.putExtra("barTitle",titleName);
					intent.putExtra("showTitleBar",true);
					// NEW_TASK is added because the intent is built from the application context.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			});
		}

		/**
		 * 退出界面
		 */
		@JavascriptInterface
		public void pageFinish(){
			ZApplication.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			});
		}

		@JavascriptInterface
		public void actionBarVisibility(final int visible){
			ZApplication.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					// Only View.VISIBLE (0) shows the view; every other value hides it.
					if(View.VISIBLE==visible){
						noviceView.setVisibility(View.VISIBLE);
					}else {
						noviceView.setVisibility(View.GONE);
					}
				}
			});
		}

		@JavascriptInterface
		public boolean isAndroid() {
			// Lets the page detect that it runs inside this Android host.
			return true;
		}
	}

	/**
	 * Appends to the list, so a second call would add duplicates, which `indexOf` handles without
	 * harm. Raw numbers sit beside named KeyEvent constants and are matched the same way.
	 */
	private void initIgnoredKeys(){
		ignoredKeyCodes.add(KeyEvent.KEYCODE_BUTTON_A);
		ignoredKeyCodes.add(KeyEvent.KEYCODE_BUTTON_B);
		ignoredKeyCodes.add(KeyEvent.KEYCODE_BUTTON_X);
		ignoredKeyCodes.add(KeyEvent.KEYCODE_BUTTON_Y);
		ignoredKeyCodes.add(KeyEvent.KEYCODE_BUTTON_C);
		ignoredKeyCodes.add(KeyEvent.KEYCODE_BUTTON_1);
		ignoredKeyCodes.add(KeyEvent.KEYCODE_BUTTON_Z);
		ignoredKeyCodes.add(KeyEvent.KEYCODE_BUTTON_2);
		ignoredKeyCodes.add(KeyEvent.KEYCODE_DPAD_UP);
		ignoredKeyCodes.add(KeyEvent.KEYCODE_DPAD_LEFT);
		ignoredKeyCodes.add(KeyEvent.KEYCODE_DPAD_DOWN);
		ignoredKeyCodes.add(KeyEvent.KEYCODE_DPAD_RIGHT);
		ignoredKeyCodes.add(KeyEvent.KEYCODE_BUTTON_L1);
		ignoredKeyCodes.add(KeyEvent.KEYCODE_BUTTON_L2);
		ignoredKeyCodes.add(KeyEvent.KEYCODE_BUTTON_R1);
		ignoredKeyCodes.add(KeyEvent.KEYCODE_BUTTON_R2);
		ignoredKeyCodes.add(KeyEvent.KEYCODE_BUTTON_SELECT);
		ignoredKeyCodes.add(KeyEvent.KEYCODE_BUTTON_START);
		ignoredKeyCodes.add(-10001);
		ignoredKeyCodes.add(-10002);
		ignoredKeyCodes.add(KeyEvent.KEYCODE_BUTTON_THUMBL);
		ignoredKeyCodes.add(KeyEvent.KEYCODE_BUTTON_THUMBR);
		ignoredKeyCodes.add(KeyEvent.KEYCODE_HOME);
		ignoredKeyCodes.add(198);
		ignoredKeyCodes.add(199);
	}
}
