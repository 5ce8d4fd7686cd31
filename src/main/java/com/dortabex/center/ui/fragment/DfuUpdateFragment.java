/*
 * Runs a controller firmware update from a fragment. When its title animation ends, it checks for
 * a newer package, checks permissions and Bluetooth, downloads the file and flashes it by one of
 * two routes. For some connected device types, the raw bytes go through a HandshakeProtocol:
 * outgoing packets are sent with GattManager2 and replies come back as GattResultEvent. Otherwise
 * a ZIP is required; the phone scans for the device advertising in its boot name and hands it to
 * the Nordic DFU library through DfuService, whose registered progress listener drives the screen.
 * After a DFU completes, a 30-second timer waits for a BleINFChangeEvent naming the expected
 * device, and outcomes are passed to the hosting activity as result codes 8196 or 8210.
 */
package com.dortabex.center.ui.fragment;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.dortabex.center.R;
import com.dortabex.center.application.AppState;
import com.dortabex.center.application.DeviceModel;
import com.dortabex.center.application.ServerConfig;
import com.dortabex.center.application.ZApplication;
import com.dortabex.center.bean.FirmwareBean;
import com.dortabex.center.bean.ResultItem;
import com.dortabex.center.business.bluetooth.BluetoothHelper;
import com.dortabex.center.business.device.FirmwareManager;
import com.dortabex.center.business.network.request.api.ApiConfig;
import com.dortabex.center.business.network.request.api.ResponseCallback;
import com.dortabex.center.business.network.storage.HttpUtils;
import com.dortabex.center.business.otto.BleINFChangeEvent;
import com.dortabex.center.business.otto.GattResultEvent;
import com.dortabex.center.common.prefs.SettingsStore;
import com.dortabex.center.common.view.FileUtils;
import com.dortabex.center.ui.activity.SubActivity;
import com.dortabex.center.ui.fragment.base.BaseFragment;
import com.dortabex.center.ui.gatt.GattManager2;
import com.dortabex.center.ui.service.DfuService;
import com.dortabex.center.ui.widget.CommonTipsView;
import com.dortabex.center.utils.BackgroundBlur;
import com.dortabex.center.utils.BluetoothUtils;
import com.dortabex.center.utils.DeviceInfoUtils;
import com.dortabex.center.utils.HandshakeProtocol;
import com.dortabex.center.utils.KeyTemplateUtils;
import com.dortabex.center.utils.LogUtils2;
import com.dortabex.center.utils.ScreenUtils;
import com.dortabex.center.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

public class DfuUpdateFragment extends BaseFragment {

    /**
     * Each entry is checked separately in checkPermissions; any that are not granted are requested
     * together under request code 103.
     */
    private final String[] requiredPermissions = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN
    };

    /**
     * True from startScan until stopScan. It stops a second scan from starting, and it turns the
     * 10-second scan timeout into a no-op once a matching device has stopped the scan.
     */
    private boolean isScanning;

    private String firmwareType;

    private String firmwareVersion;

    /**
     * Read from the arguments. 0 hides the page indicator and is passed to checkUpgrade as true. 1
     * makes success, skip and the no-update path continue through finishUpdate, and makes an error
     * show the skip button instead of close.
     */
    private int connectType;

    /**
     * Product name from DeviceModel; an advertised name must contain it to be accepted during the
     * DFU scan.
     */
    private String deviceNameKey;//设备名称

    /**
     * Bound to the main looper so that posted runnables may touch views; onDestroy removes every
     * callback posted here.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());

    private BluetoothDevice targetDevice;

    /**
     * Uptime in milliseconds of the last accepted skip tap, used for a 500 ms debounce in
     * showSkipPanel.
     */
    private long lastClickTime;

    /**
     * Set after either flashing route succeeds; refreshDeviceInfoChange ignores reconnect events
     * until it is true.
     */
    private boolean updateCompleted;

    private TextView statusText;
    private TextView retryButton;
    private TextView succeedButton;

    private TextView skipTopButton;

    private View updateLayout;
    private View locationLayout;

    private View skipLayout;

    /**
     * Hex firmware number parsed in init. It stays 0 for AX1 and BETOP 2585N2 handles, so for
     * those, a comparison against 0x0d counts as below it.
     */
    private int deviceVersion;
    private String handleName;

    /**
     * Assigned only when isValidZipFile accepts a file, and passed to DfuServiceInitiator.setZip.
     */
    private Uri firmwareUri;

    private ProgressBar progressBar;

    private ImageView closeButton;

    /**
     * Brand name from DeviceModel; a reconnect counts only when AppState.handleName contains it.
     */
    private String expectedName;

    private CommonTipsView connectTimeoutView;

    private GattManager2 gattHandler;

    /**
     * Created on the first sendFirmwareData call and reused afterwards; gattResult drops packets
     * while it is null.
     */
    private HandshakeProtocol firmwareTransfer;

    /**
     * Makes sure the no-update text and its delayed toast happen once, even though several routes
     * (empty firmware number, no model code, no update, download error, no firmware) lead to
     * showNoUpdate.
     */
    private boolean noUpdateTipShown;

    /**
     * Static, so it is shared by all instances; true from init until onDestroy.
     */
    public static boolean isFragmentActive;

    public static DfuUpdateFragment newInstance() {
        return new DfuUpdateFragment();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_dfu_all;
    }

    /**
     * The arguments must carry handleName, because contains is called on it directly. For other
     * handles, the static GattManager2.firmwareNumber must be non-empty or the activity finishes;
     * it is read as hexadecimal, so "0c" gives 12.
     */
    @Override
    protected void init() {
        super.init();
        ((SubActivity) this.getActivity()).setPageTag("DfuAllFragment");
        isFragmentActive = true;
        Bundle arg = getArguments();
        handleName = arg.getString("handleName");
        connectType = arg.getInt("connectType", 0);
        if (!handleName.contains("AX1") && !handleName.contains("BETOP 2585N2 ")) {
            String firmwareNumber = GattManager2.firmwareNumber;
            if (TextUtils.isEmpty(firmwareNumber)) {
                this.getActivity().finish();
                return;
            }
            deviceVersion = Integer.parseInt(firmwareNumber, 16);
        }
    }

    /**
     * Buttons bound through findViewAttachOnclick route their taps to onClick; the timeout panel
     * is set up once here and only shown later by showConnectTimeout.
     */
    @Override
    public void bindView(View rootView) {
        updateLayout = findView(R.id.layout_update);
        statusText = findView(R.id.tv_update_des);
        retryButton = (TextView) findViewAttachOnclick(R.id.btn_retry_again);
        progressBar = findView(R.id.progressBar);
        succeedButton = (TextView) findViewAttachOnclick(R.id.btn_update_succeed);
        locationLayout = findView(R.id.layout_location);
        findViewAttachOnclick(R.id.btn_location);
        skipTopButton = (TextView) findViewAttachOnclick(R.id.btn_skip_top);
        skipLayout = findView(R.id.layout_skip);
        findViewAttachOnclick(R.id.btn_skip);
        findViewAttachOnclick(R.id.btn_cancel_skip);
        closeButton = (ImageView) findViewAttachOnclick(R.id.btn_close);
        connectTimeoutView = findView(R.id.connect_timeout_view);
        connectTimeoutView.setTipText(R.string.dfu_reconnect_timeout_tip)
                .setButtonText(R.string.back)
                .setSingleButton().setClickCallback(new CommonTipsView.ClickCallback() {
            @Override
            public void onConfirmClick() {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    // The single button of the reconnect-timeout panel hands result code 8210 to
                    // the activity.
                    activity.setResult(8210);
                    activity.finish();
                }
            }

            @Override
            public void onCancelClick() {

            }

            @Override
            public void onCloseClick() {

            }
        });
        // The update flow is started from the end of this animation, not from bindView.
        setupTitleAnimation();
    }

    private void setupTitleAnimation() {
        View titleLayout = findView(R.id.layout_title);
        View title = findView(R.id.tv_title);
        View pageText = findView(R.id.tv_page);
        // With connectType 0 the page indicator is hidden and never animated.
        if (connectType == 0) {
            pageText.setVisibility(View.GONE);
        }
        // Waits for the first pre-draw so that widths and left edges are measured. The listener
        // removes itself so the setup runs once, and returning false skips that frame so the title
        // never flashes at its final spot.
        titleLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                titleLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                View parent = (View) titleLayout.getParent();
                int marginTop = getResources().getDimensionPixelSize(R.dimen.px20);
                // Offsets that put the title horizontally centred in the parent and halfway down
                // it. For a parent 1080 wide, a title 300 wide and a left edge of 100:
                // (1080-300)/2-100 = 290.
                int startX = (parent.getWidth() - title.getWidth()) / 2 - title.getLeft();
                int startY = parent.getHeight() / 2;
                title.setTranslationX(startX);
                title.setTranslationY(startY);
                ObjectAnimator alpha = ObjectAnimator.ofFloat(title, "alpha", 0, 1);
                ObjectAnimator translationX = ObjectAnimator.ofFloat(title, "translationX", startX, 0);
                ObjectAnimator translationY = ObjectAnimator.ofFloat(title, "translationY", startY, 0);
                alpha.setDuration(1000);
                translationX.setDuration(500);
                translationY.setDuration(500);
                AnimatorSet animatorSet = new AnimatorSet();
                // The 1000 ms fade runs first, then both 500 ms moves run together, for 1.5 s in
                // all. The listener is added after start, but it still fires because the end comes
                // on a later frame.
                animatorSet.play(alpha).before(translationX);
                animatorSet.play(alpha).before(translationY);
                animatorSet.start();
                animatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        updateLayout.setVisibility(View.VISIBLE);
                        // Only the title set has this listener, so the page-indicator animation
                        // never holds up the flow.
                        startUpdateFlow();
                    }
                });
                if (connectType != 0) {
                    startX = (parent.getWidth() - pageText.getWidth()) / 2 - pageText.getLeft();
                    // The page indicator starts one title height plus the px20 margin below the
                    // title's start point, then moves to its own laid-out place.
                    startY += title.getHeight() + marginTop;
                    pageText.setTranslationX(startX);
                    pageText.setTranslationY(startY);
                    alpha = ObjectAnimator.ofFloat(pageText, "alpha", 0, 1);
                    translationX = ObjectAnimator.ofFloat(pageText, "translationX", startX, 0);
                    translationY = ObjectAnimator.ofFloat(pageText, "translationY", startY, 0);
                    alpha.setDuration(1000);
                    translationX.setDuration(500);
                    translationY.setDuration(500);
                    animatorSet = new AnimatorSet();
                    animatorSet.play(alpha).before(translationX);
                    animatorSet.play(alpha).before(translationY);
                    animatorSet.start();
                }
                return false;
            }
        });
    }

    /**
     * gattHandler must be set before checkFirmwareUpdate, which reads the firmware number from it.
     */
    private void startUpdateFlow() {
        showLoadingAnimation();
        gattHandler = GattManager2.getInstance();
        checkFirmwareUpdate();
    }

    private void showLoadingAnimation() {
        // A full bar with the loaded animation stands for the loading state until an available
        // update resets it to 0. The application context is used when the fragment has no context.
        progressBar.setProgress(100);
        Animation animation = AnimationUtils.loadAnimation(getContext() == null ? ZApplication.getAppContext() : getContext(), R.anim.alpha_0_1_0);
        progressBar.startAnimation(animation);
    }

    /**
     * Fills the four model fields from handleName before anything else. firmwareType picks the
     * branches, firmwareVersion is reported, deviceNameKey filters the scan and expectedName
     * matches the reconnect. An empty firmware number or an empty model code ends in the no-update
     * tip.
     */
    private void checkFirmwareUpdate() {
        String firmwareInfo = gattHandler.getFirmwareNumber();
        if (TextUtils.isEmpty(firmwareInfo)) {
            showNoUpdate();
            return;
        }
        DeviceModel deviceModel = new DeviceModel(handleName);
        firmwareType = deviceModel.getModelCode();
        firmwareVersion = deviceModel.getModelLabel();
        deviceNameKey = deviceModel.getProductName();
        expectedName = deviceModel.getBrandName();
        if (TextUtils.isEmpty(firmwareType)) {
            showNoUpdate();
            return;
        }
        FirmwareManager.checkUpgrade(firmwareType, connectType == 0, new FirmwareManager.CheckCallback() {
            @Override
            public void onUpdateAvailable(FirmwareBean bean) {
                progressBar.setProgress(0);
                progressBar.clearAnimation();
                registerDfuListener();
                if (!showPressKeyOta()) {
                    checkAndStartUpdate();
                } else {
                    BluetoothUtils.enterOtaMode();
                }
            }

            @Override
            public void onNoUpdate() {
                showNoUpdate();
            }
        });
    }

    /**
     * 没有升级包的情况
     */
    private void showNoUpdate() {
        if (noUpdateTipShown) return;
        noUpdateTipShown = true;
        statusText.setText(R.string.dfu_no_update_tip);
        // After 1 s, and only if still attached: with connectType 1 it moves on through
        // finishUpdate; otherwise it stays on this page. The toast is shown in both cases.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    if (connectType == 1) {
                        finishUpdate();
                    }
                    ToastUtils.showToastRes(R.string.dfu_no_update_tip);
                }
            }
        }, 1000);
    }

    private void showConnectTimeout() {
        if (getActivity() == null) return;
        connectTimeoutView.setVisibility(View.VISIBLE);
        connectTimeoutView.setBlurBg(getActivity().getWindow().getDecorView());
    }

    private void showUpdateSuccess() {
        // An empty AppState.handleName means the controller has not reconnected yet, so a waiting
        // text is shown instead of success.
        if (TextUtils.isEmpty(AppState.handleName)) {
            statusText.setText(R.string.wait_connected_again);
        } else {
            statusText.setText(R.string.dfu_update_success);
        }
        succeedButton.setVisibility(View.VISIBLE);
    }

    private void showUpdateError() {
        statusText.setText(R.string.dfu_err_tips);
        retryButton.setText(R.string.retry);
        retryButton.setEnabled(true);
        retryButton.setVisibility(View.VISIBLE);
        if (connectType == 1) {
            skipTopButton.setVisibility(View.VISIBLE);
        } else {
            closeButton.setVisibility(View.VISIBLE);
        }
        Context context = getContext();
        if (context != null) {
            // Stopping DfuService matters for a retry: startUpdateOnDevice and startDfuService
            // download nothing while that service is still running.
            context.stopService(new Intent(context, DfuService.class));
        }
    }

    private void showUpdatingView() {
        updateLayout.setVisibility(View.VISIBLE);
        locationLayout.setVisibility(View.GONE);
    }

    private boolean showPressKeyOta() {
        // True only on Android 10 or later for newbdn3, or for 2585N2S with deviceVersion below
        // 0x0d. For example, 0x0c on API 29 gives true, and 0x0d gives false.
        if (((firmwareType.equals("2585N2S") && deviceVersion < 0x0d) || firmwareType.equals("newbdn3")) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)) {
            TextView pressKeyOta = findView(R.id.tv_press_key_ota);
            pressKeyOta.setVisibility(View.VISIBLE);
            retryButton.setText(R.string.update);
            retryButton.setVisibility(View.VISIBLE);
            retryButton.setEnabled(true);
            return true;
        }
        return false;
    }

    /**
     * 尝试开始升级
     */
    private void checkAndStartUpdate() {
        // Skip and close stay hidden while an attempt is running; showUpdateError shows one of
        // them again.
        skipTopButton.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);
        //检查蓝牙和定位权限
        if (checkPermissions()) {
            //确认蓝牙是否已打开
            if (!BluetoothHelper.getInstance().isBluetoothEnabled()) {
                // With Bluetooth off, the system enable prompt is launched under request code 0,
                // and this call starts nothing else.
                startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 0);
            } else {
                // The two branches differ only in the sendDelayedCommand call made by
                // startUpdateOnDevice. Older 2585N2S on Android 10 or later goes without it, while
                // newbdn3 takes the else branch.
                if (firmwareType.equals("2585N2S")&&deviceVersion < 0x0d && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)) {
                    startDfuService();
                } else {
                    startUpdateOnDevice();
                }
            }
        }
    }

    /**
     * 检查更新所需的蓝牙与定位权限
     */
    private boolean checkPermissions() {
        // Returns true only when all four permissions are granted. Otherwise it requests the
        // missing ones, returns false, and the flow resumes in onRequestPermissionsResult.
        List<String> permissions = new ArrayList<>();
        boolean needRequestPermission = false;
        for (int i = 0; i < requiredPermissions.length; i++) {
            if (ActivityCompat.checkSelfPermission(getActivity(), requiredPermissions[i]) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(requiredPermissions[i]);
                if (!needRequestPermission) {
                    // Becomes true once any missing permission calls for a rationale, and then
                    // stays true for the rest of the loop.
                    needRequestPermission = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), requiredPermissions[i]);
                }
            }
        }
        if (permissions.size() > 0) {
            String[] permissionArray = permissions.toArray(new String[0]);
            requestPermissionsWithRationale(permissionArray, needRequestPermission);
        }
        return permissions.size() == 0;
    }

    private void requestPermissionsWithRationale(String[] permissions, boolean needRequestPermission) {
        if (needRequestPermission) {
            // The dialog cannot be cancelled, so the request goes out only after the user
            // confirms.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.apply_permission);
            builder.setMessage(R.string.location_permission_explain2);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.btn_commit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(getActivity(), permissions, 103);
                }
            });
            builder.show();
        } else {
            ActivityCompat.requestPermissions(getActivity(), permissions, 103);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 103) {
            // Only the first result is read. An empty array, as from an interrupted request,
            // counts as denial. On a grant, checkAndStartUpdate checks every permission again and
            // asks again for any still missing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkAndStartUpdate();
            } else {
                ToastUtils.showToast(KeyTemplateUtils.getString(R.string.not_connect_bluetooth));
                showUpdateError();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // On returning from the location settings opened by btn_location, the attempt restarts if
        // location is now on and the location panel is showing.
        if (ScreenUtils.isLocationEnabled(getContext()) && locationLayout.getVisibility() == View.VISIBLE) {
            checkAndStartUpdate();
        }
    }

    private void startUpdateOnDevice() {
        showUpdatingView();
        // GattManager2.sendDelayedCommand is called before the download begins.
        GattManager2.getInstance().sendDelayedCommand();
        if (!isDfuServiceRunning()) {
            downloadFirmware();
        }
    }


    private void startDfuService() {
        showUpdatingView();
        if (!isDfuServiceRunning()) {
            downloadFirmware();
        }
    }

    private boolean isDfuServiceRunning() {
        ActivityManager manager = (ActivityManager) (ZApplication.getAppContext()).getSystemService(Context.ACTIVITY_SERVICE);
        // Matches running services by class name. It keeps a second download from starting while a
        // flash is under way, and isInterceptBack uses it to block back.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DfuService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public void downloadFirmware() {
        // Retry is disabled and hidden so a second tap cannot start a parallel download.
        retryButton.setEnabled(false);
        retryButton.setVisibility(View.INVISIBLE);
        FirmwareManager.getInstance().downloadFirmware("", firmwareType, new FirmwareManager.DownloadCallback() {
            @Override
            public void onCheckStart() {
            }

            @Override
            public void onDownloadStart() {
            }

            @Override
            public void onDownloaded(File file) {
                // A fresh download and a cached file are handled the same way: report, then hand
                // the file on.
                reportUpdateGrade();
                onFirmwareFileReady(file);
            }

            @Override
            public void onCached(File file) {
                reportUpdateGrade();
                onFirmwareFileReady(file);
            }

            @Override
            public void onError() {
                // Errors and missing firmware both lead to the no-update tip. If that tip was
                // already shown, nothing on screen changes.
                showNoUpdate();
            }

            @Override
            public void onNoFirmware() {
                showNoUpdate();
            }
        });
    }

    public void onFirmwareFileReady(File file) {
        // The route is chosen by BluetoothUtils checks on the connected device, not by
        // firmwareType. The byte route stops with no change on screen if the file cannot be read.
        if (BluetoothUtils.isA1N2() || BluetoothUtils.is2650NS()) {
            byte[] data = FileUtils.readBytes(file);
            if (data != null) {
                sendFirmwareData("7312", data);
            }
        } else {
            if (isValidZipFile(file)) {
                // A scan already running is left alone rather than restarted.
                if (!isScanning) {
                    startScanning();
                }
            } else {
                showUpdateError();
            }
        }
    }

    public boolean isValidZipFile(File path) {
        if (path == null || !path.exists()) {
            ToastUtils.showToastRes(R.string.no_dfu_check_net);
            return false;
        }
        // The extension comes from the file name. The regex accepts exactly "zip" in any case, so
        // "fw.ZIP" passes, while "fw.bin" is deleted from disk and a format error is shown.
        String extension = MimeTypeMap.getFileExtensionFromUrl(path.getName());
        if (extension.matches("(?i)ZIP")) {
            firmwareUri = Uri.fromFile(path);
            return true;
        } else {
            FileUtils.deleteFile(path.getPath());
            ToastUtils.showToastRes(R.string.dfu_fomat_error);
            return false;
        }
    }

    private void registerDfuListener() {
        // The application context is used here and again in onDestroy, so registration and
        // unregistration refer to the same context.
        FirmwareManager.getInstance().init(ZApplication.getAppContext());
        DfuServiceListenerHelper.registerProgressListener(ZApplication.getAppContext(), dfuProgressListener);
    }

    private void stopDfuService() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            getActivity().stopService(new Intent(activity, DfuService.class));
        }
    }

    @Override
    public void onDestroy() {
        isFragmentActive = false;
        // Pending runnables are removed first, so no scan timeout, no-update toast, reconnect
        // timeout or delayed service stop touches views after destruction. The service is then
        // stopped directly instead.
        uiHandler.removeCallbacksAndMessages(null);
        stopDfuService();
        stopScan();
        DfuServiceListenerHelper.unregisterProgressListener(ZApplication.getAppContext(), dfuProgressListener);
        super.onDestroy();
    }

    private void stopScan() {
        if (isScanning) {
            BluetoothLeScannerCompat.getScanner().stopScan(scanCallback);
            isScanning = false;
        }
    }

    private void startScanning() {
        statusText.setText(R.string.begin_scan);
        final BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        // With a 1000 ms report delay, results arrive in batches about once a second through
        // onBatchScanResults, which is why onScanResult is empty.
        final ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(1000)
                .setUseHardwareBatchingIfSupported(false)
                .build();
        final List<ScanFilter> filters = new ArrayList<>();
        // A filter with a null service UUID matches any device; name matching happens in the batch
        // callback.
        filters.add(new ScanFilter.Builder().setServiceUuid(null).build());
        scanner.startScan(filters, settings, scanCallback);
        isScanning = true;
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // onDeviceFound may already have stopped the scan; only a scan still running after
                // 10 s counts as a failure.
                if (isScanning) {
                    stopScan();
                    showUpdateError();
                }
            }
        }, 10000);
    }

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (final ScanResult result : results) {
                final ScanRecord scanRecord = result.getScanRecord();
                if (scanRecord != null) {
                    String deviceName = scanRecord.getDeviceName();
                    LogUtils2.logInfo("DfuAllFragment onBatchScanResults " + deviceName);
                    // The name must contain the product name and also BOOT or OT. A device with no
                    // advertised name is skipped.
                    if (!TextUtils.isEmpty(deviceName) && deviceName.contains(deviceNameKey) && (deviceName.contains("BOOT") || deviceName.contains("OT"))) {
                        BluetoothDevice device = result.getDevice();
                        if (device != null) {
                            onDeviceFound(device, deviceName);
                        }
                    }
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {

        }
    };

    public void onDeviceFound(BluetoothDevice device, String deviceName) {
        // targetDevice is stored before starting, because startDfuInitiator reads its address and
        // name.
        targetDevice = device;
        if (isScanning) stopScan();
        startDfuInitiator();
    }

    private void startDfuInitiator() {
        statusText.setText(R.string.dfu_nor_tip);
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ZApplication.getAppContext());
        // Defaults apply when a key is absent: keep bond off, forced DFU off, and packet receipt
        // notifications on only below Android 6.
        final boolean keepBond = preferences.getBoolean("settings_keep_bond", false);
        final boolean forceDfu = preferences.getBoolean("settings_assume_dfu_mode", false);
        final boolean enablePRNs = preferences.getBoolean("settings_packet_receipt_notification_enabled", Build.VERSION.SDK_INT < Build.VERSION_CODES.M);
        String value = preferences.getString("settings_number_of_packets", String.valueOf(12));
        int numberOfPackets = 12;
        try {
            // A stored "20" gives 20; a non-number such as "abc" is caught and leaves 12.
            numberOfPackets = Integer.parseInt(value);
        } catch (final NumberFormatException e) {
        }
        final DfuServiceInitiator starter = new DfuServiceInitiator(targetDevice.getAddress())
                .setDeviceName(targetDevice.getName())
                .setKeepBond(keepBond)
                .setForceDfu(forceDfu)
                .setPacketsReceiptNotificationsEnabled("newbdn3".equals(firmwareType) ? true : enablePRNs)
                .setPacketsReceiptNotificationsValue("newbdn3".equals(firmwareType) ? 6 : numberOfPackets)
                .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
        // readVersionErr is a static field on DfuService, so every branch assigns it: 3 for
        // newbdn3 when the target advertises as "BETOP BD3IN OTA", 2 for any other newbdn3 and for
        // bd3s, 0 otherwise. A value from an earlier run never carries over.
        if ("newbdn3".equals(firmwareType)) {
            if ("BETOP BD3IN OTA".equals(targetDevice.getName())) {
                DfuService.readVersionErr = 3;
            } else
                DfuService.readVersionErr = 2;
        } else if ("bd3s".equals(firmwareType))
            DfuService.readVersionErr = 2;
        else
            DfuService.readVersionErr = 0;
        // firmwareUri comes from isValidZipFile, so this path runs only after a ZIP was accepted.
        starter.setZip(firmwareUri, null);
        starter.start(ZApplication.getAppContext(), DfuService.class);
    }

    private DfuProgressListener dfuProgressListener = new DfuProgressListener() {
        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            LogUtils2.logInfo("DfuAllFragment onDeviceConnecting");
        }

        @Override
        public void onDeviceConnected(final String deviceAddress) {
            LogUtils2.logInfo("DfuAllFragment onDeviceConnected");
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            LogUtils2.logInfo("DfuAllFragment onDfuProcessStarting");
        }

        @Override
        public void onDfuProcessStarted(final String deviceAddress) {
            LogUtils2.logInfo("DfuAllFragment onDfuProcessStarted");
        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {
            LogUtils2.logInfo("DfuAllFragment onEnablingDfuMode");
        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            // Capped at 99, so the bar reaches 100 only in onDfuCompleted.
            if (percent >= 100) {
                progressBar.setProgress(99);
            } else {
                progressBar.setProgress(percent);
            }
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {
            LogUtils2.logInfo("DfuAllFragment onFirmwareValidating");
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            LogUtils2.logInfo("DfuAllFragment onDeviceDisconnecting");
        }

        @Override
        public void onDeviceDisconnected(final String deviceAddress) {
            LogUtils2.logInfo("DfuAllFragment onDeviceDisconnected");
        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {
            LogUtils2.logInfo("DfuAllFragment onDfuCompleted");
            progressBar.setProgress(100);
            reportUpgradeStat("1");
            updateCompleted = true;
            // The "dfu" setting is 0 after a DFU completes and 1 after an abort or an error.
            SettingsStore.getInstance().putInt("dfu", 0);
            // The 30 s timeout is cancelled by refreshDeviceInfoChange when the controller comes
            // back; the service is stopped after 5.6 s. Both runnables are cleared in onDestroy.
            uiHandler.postDelayed(timeoutRunnable, 30000);
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopDfuService();
                }
            }, 5600);
        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            LogUtils2.logInfo("DfuAllFragment onDfuAborted");
            SettingsStore.getInstance().putInt("dfu", 1);
            reportUpgradeStat("2");
            showUpdateError();
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            LogUtils2.logInfo("DfuAllFragment onError " + message + ", type=" + errorType + ", errorCode=" + error + ", address=" + deviceAddress);

            SettingsStore.getInstance().putInt("dfu", 1);
            reportUpgradeStat("2");
            showUpdateError();

            // Notification id 100 is cancelled 200 ms later through ZApplication.runDelayed.
            // Because it does not go through uiHandler, onDestroy does not remove it.
            ZApplication.runDelayed(new Runnable() {
                @Override
                public void run() {
                    final NotificationManager nm = (NotificationManager) ZApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.cancel(100);
                }
            }, 200);
            
            LogUtils2.logInfo("DfuAllFragment onError");
        }
    };

    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            progressBar.setProgress(100);
            // Clears the device, then shows the panel whose button sends result code 8210.
            targetDevice = null;
            showConnectTimeout();
        }
    };

    public void reportUpdateGrade() {
        int grdId = SettingsStore.getInstance().getInt("handlegradid", 0);
        // Sends the stored handlegradid (0 if unset) and the constant 2 under updateGradNum with
        // method 1; both outcomes are ignored.
        final ApiConfig.RequestParams upGradeParams = new ApiConfig.RequestParams().begin().add(grdId).add(2);
        java.util.HashMap<String, String> resultParams = HttpUtils.getRequestParams("updateGradNum", upGradeParams);
        ApiConfig.RequestBuilder requestBuilder = new ApiConfig.RequestBuilder();
        requestBuilder.setMethod(1).setUrl(ServerConfig.getPubApiUrl())
                .setParams(resultParams)
                .build()
                .execute(new ResponseCallback<ResultItem>() {
                    @Override
                    public void onFailure(ResultItem resultItem) {

                    }

                    @Override
                    public void onSuccess(ResultItem resultItem, boolean formServer) {

                    }
                });
    }

    private void reportUpgradeStat(String resultCode) {
        // Nothing is sent without a serial number and a previous firmware number.
        if (TextUtils.isEmpty(GattManager2.serialNumber) || TextUtils.isEmpty(GattManager2.lastFirmwareNumber)) {
            return;
        }
        // Parameter order is part of the request. The previous firmware number is read as hex
        // ("1a" gives 26), and resultCode is "1" on success and "2" on abort or error.
        ApiConfig.RequestParams deviceParams = new ApiConfig.RequestParams()
                .begin()
                .add(GattManager2.serialNumber).addCommonParams()
                .add(DeviceInfoUtils.getPhoneModel()).add(DeviceInfoUtils.getAppVersion(ZApplication.getAppContext())).add(DeviceInfoUtils.getSystemVersion())
                .add(Integer.parseInt(GattManager2.lastFirmwareNumber, 16))
                .add(AppState.serverFirmwareNum)
                .add(resultCode).add("")
                .add(firmwareVersion)
                .add(DeviceInfoUtils.getDeviceId());
        // The signed URL also serves as the request key, and caching is turned off so each report
        // reaches the server.
        String resultParams = HttpUtils.buildSignedUrl(ServerConfig.getPubApiUrl(), "handleUpgradeStat", deviceParams);
        ApiConfig.RequestBuilder requestBuilder = new ApiConfig.RequestBuilder();
        requestBuilder.setUrl(resultParams)
                .setKey(HttpUtils.buildUrl("handleUpgradeStat", resultParams))
                .setCacheable(false)
                .build()
                .execute(new ResponseCallback<ResultItem>() {
                    @Override
                    public void onError(int code) {
                        super.onError(code);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }

                    @Override
                    public void onFailure(ResultItem resultItem) {

                    }

                    @Override
                    public void onSuccess(ResultItem resultItem, boolean formServer) {

                    }
                });
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.btn_retry_again:
                // Also starts the press-key update, since showPressKeyOta relabels this same
                // button.
                checkAndStartUpdate();
                break;
            case R.id.btn_skip_top:
                showSkipPanel();
                break;
            case R.id.btn_close:
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.setResult(8196);
                    activity.finish();
                }
                break;
            case R.id.btn_location:
                // Request code 103 matches the permission request; the retry happens in onResume.
                ScreenUtils.openLocationSettings(getActivity(), 103);
                break;
            case R.id.btn_update_succeed:
                // With connectType 1, success moves to the next page instead of only closing.
                if (connectType == 1) {
                    finishUpdate();
                    break;
                }
                getActivity().setResult(8196);
                getActivity().finish();
                break;
            case R.id.btn_skip:
                // Skipping always continues through finishUpdate, whatever the connectType.
                finishUpdate();
                break;
            case R.id.btn_cancel_skip:
                skipLayout.setVisibility(View.GONE);
                break;
        }
    }

    private void showSkipPanel() {
        FragmentActivity a = getActivity();
        if (a != null) {
            long now = SystemClock.uptimeMillis();
            // A 500 ms debounce: taps at 1000 and 1300 ms show the panel once.
            if ((now - lastClickTime) > 500) {
                lastClickTime = now;
                skipLayout.setVisibility(View.VISIBLE);
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(skipLayout, "alpha", 0, 1);
                objectAnimator.setDuration(200);
                objectAnimator.start();
                // The blur waits for the panel's next pre-draw, when it is visible and laid out;
                // returning false skips that frame.
                skipLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        skipLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                        BackgroundBlur.blurBackground(getContext(), a.getWindow().getDecorView(), skipLayout);
                        return false;
                    }
                });
            }

        }
    }

    @Override
    public boolean isInterceptBack() {
        // Back is consumed for as long as DfuService is running.
        if (isDfuServiceRunning()) return true;
        return false;
    }

    @Subscribe
    public void refreshDeviceInfoChange(BleINFChangeEvent event) {
        FragmentActivity activity = getActivity();
        // Acts only after a completed update and once the reconnected handle name contains the
        // brand name. Removing the timeout does nothing on the byte route, which never posts one.
        if (activity != null && (updateCompleted
                && AppState.handleName.contains(expectedName))) {
            uiHandler.removeCallbacks(timeoutRunnable);
            statusText.setText(R.string.connect_succ);
            succeedButton.setVisibility(View.VISIBLE);
            ToastUtils.showToastRes(R.string.update_success_1);
            if (connectType == 1) {
                finishUpdate();
            } else {
                activity.setResult(8196);
                activity.finish();
            }
        }
    }

    private void finishUpdate() {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        // The next page is opened before result code 8196 is set and the activity finishes.
        PageNavigator.openNextPage(activity);
        activity.setResult(8196);
        activity.finish();
    }

    public void sendFirmwareData(String traceId, byte[] data) {
        // Empty trace ids and empty data are ignored; only ids containing 7312 start a transfer.
        if (TextUtils.isEmpty(traceId) || data == null || data.length <= 0)
            return;
        if (firmwareTransfer == null) {
            firmwareTransfer = new HandshakeProtocol();
            firmwareTransfer.setListener(transferCallback);
        }
        if (traceId.contains("7312")) {
            statusText.setText(R.string.dfu_nor_tip);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // performHandshake gives its outcome as a return value, so it runs on a new
                    // thread, and the result is posted to the main thread before any view is
                    // touched.
                    final boolean success = firmwareTransfer.performHandshake(data);
                    ZApplication.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (success) {
                                ToastUtils.showToastRes(R.string.update_success_1);
                                // Mirrors onDfuCompleted for the byte route: report "1", mark as
                                // completed and store dfu as 0.
                                reportUpgradeStat("1");
                                updateCompleted = true;
                                showUpdateSuccess();
                                SettingsStore.getInstance().putInt("dfu", 0);
                            } else {
                                ToastUtils.showToastRes(R.string.dfu_err_tips);
                                showUpdateError();

                                statusText.setText(R.string.dfu_err_tips);
                            }
                        }
                    });
                }
            }).start();
        }
    }

    @Subscribe
    public void gattResult(GattResultEvent event) {
        byte[] result = event.getData();
        // Replies are dropped when they are empty or when no transfer has been created yet.
        if (result != null && result.length > 0 && firmwareTransfer != null) {
            firmwareTransfer.onPacketReceived(result);
        }
    }

    private HandshakeProtocol.ProgressListener transferCallback = new HandshakeProtocol.ProgressListener() {
        @Override
        public void onSend(String type, byte[] data) {
            // Each outgoing packet, with its type, is written through GattManager2.
            GattManager2.getInstance().sendFirmwareData(type, data);
        }

        @Override
        public void onProgress(final int percentage) {
            // Progress may come from the transfer thread, so it is posted to the main thread
            // before the bar is updated.
            ZApplication.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setProgress(percentage);
                }
            });
        }

    };
}
