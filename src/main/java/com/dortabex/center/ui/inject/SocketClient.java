package com.dortabex.center.ui.inject;

import android.os.Build;
import android.text.TextUtils;

import com.dortabex.center.R;
import com.dortabex.center.application.AppState;
import com.dortabex.center.application.ZApplication;
import com.dortabex.center.business.device.ActivationReporter;
import com.dortabex.center.business.device.InjectFileManager;
import com.dortabex.center.business.device.MineGameManager;
import com.dortabex.center.business.otto.BusProvider;
import com.dortabex.center.business.otto.InjectStatusEvent;
import com.dortabex.center.common.prefs.SettingsStore;
import com.dortabex.center.ui.service.InjectService;
import com.dortabex.center.ui.widget.dialog.CommonTipDialog;
import com.dortabex.center.utils.AppVersionUtils;
import com.dortabex.center.utils.BluetoothUtils;
import com.dortabex.center.utils.ConnectUtils;
import com.dortabex.center.utils.GameSocketMessages;
import com.dortabex.center.utils.KeyTemplateUtils;
import com.dortabex.center.utils.LogUtils2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.Socket;

/**
 * 和注入程序建立Socket连接，收发文本消息。
 *
 */
public class SocketClient {
    private static final String TAG = "SocketClient";
    /**
     * Single shared instance. isConnect, injectVersion and injectVersionName are static so other
     * classes read them directly; injectVersion 0 means no "version:" message has arrived on the
     * current connection.
     */
    private static final SocketClient client = new SocketClient();
    public static boolean isConnect = false;
    private Socket socket;
    private PrintWriter os;
    private BufferedReader mBufferedReader;
    private boolean isInit;
    public static int injectVersion = 0;
    public static String injectVersionName = "";
    /**
     * Pause in milliseconds between connection attempts in init's loop, also taken after each
     * connection ends.
     */
    private int RECONNECT_tIME = 5000;//5秒
    /**
     * Interval in milliseconds between urgent-data probes in listenerSocketConnect.
     */
    private int SEND_TEST_TIME=1000;

    private SocketClient() {

    }

    public boolean isConnect() {
        return isConnect;
    }

    public static SocketClient getInstance() {
        return client;
    }

    /**
     * Writes one line on a low-priority task; println adds the line separator. If no socket is
     * open when the task runs, the text is dropped without notice.
     */
    public void sendDataToJava(final String str) {
        ZApplication.runTaskLow(new Runnable() {
            @Override
            public void run() {
                if (socket != null && os != null) {
                    try {
                        os.println(str);
                        os.flush();
                        LogUtils2.logDebug(TAG, "sendDataToJava success:" + str);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils2.logError(TAG, "sendDataToJava error");
                    }
                }
            }
        });
    }

    private volatile Runnable mConnectLoop;

    /**
     * Starts the reconnect loop once; later calls do nothing until onDestroy. The loop runs until
     * onDestroy: accept() blocks in read() for a whole connection, then the task waits 5 s and
     * tries again, so it holds one low-priority worker meanwhile.
     */
    public void init() {
        if (!isInit) {
            isInit = true;
            mConnectLoop = new Runnable() {
                @Override
                public void run() {
                    while (mConnectLoop == this) {
                        accept();
                        try {
                            Thread.sleep(RECONNECT_tIME);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            ZApplication.runTaskLow(mConnectLoop);

        }

    }
    /**
     * Every SEND_TEST_TIME ms sends one urgent byte while a socket exists. The first failure marks
     * the link down, notifies listeners and stops rescheduling. It also stops once socket no
     * longer refers to the connection it was started for.
     */
    public  void listenerSocketConnect(){
            final Socket probeSocket = socket;
            InjectService.messageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                          if (probeSocket != socket) {
                              return;
                          }
                          try {
                              if(socket!=null&&socket.isConnected()){
                                  // Throws once the connection is broken, which detects a vanished
                                  // peer even while read() is blocked.
                                  socket.sendUrgentData(0xFF);
                                  LogUtils2.logDebug(TAG, "sendUrgentData success：");
                              }

                              InjectService.messageHandler.postDelayed(this,SEND_TEST_TIME);
                          }catch (Exception exception) {
                              isConnect = false;
                              notifyNoConnect();
                              InjectService.messageHandler.removeCallbacks(this);
                              LogUtils2.logError(TAG, "sendUrgentData error：");
                          }

                   }
            },SEND_TEST_TIME);

    }

    /**
     * One connection lifetime: connect, send the verify request, then block in read() until the
     * link drops. A refused connect only triggers auto-connect; an error after connecting also
     * sends the disconnect notice. The finally block closes the socket on every path.
     */
    private void accept() {
        try {
            // 连接注入程序的服务端,端口要与服务端对应否则无法连接
            injectVersion = 0;
            injectVersionName = "";
            socket = new Socket("localhost", 6666);
            socket.setKeepAlive(true);//保持长连接
            // 获取输入输出流
            mBufferedReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            os = new PrintWriter(socket.getOutputStream());
            LogUtils2.writeToLogFile("socket connected!");
            // Must be set before read(), whose loop runs only while it is true.
            isConnect = true;
            sendVerifying2Java();
            listenerSocketConnect();
            LogUtils2.logInfo(TAG, "Client=======连接服务器成功=========");
            // Blocks here for the whole connection.
            read();
        } catch (ConnectException e) {
            // 异常时关闭所有的流，socket等
            LogUtils2.logDebug(TAG, "accept: socket ConnectException" + e);
            ConnectUtils.notifyAutoConnect(0L);//通知自动连接
        } catch (Throwable e) {
            LogUtils2.logError(TAG, "accept: socket err" + e);
            //连接中途出错时通知断开
            if (isConnect) {
                isConnect = false;
                notifyNoConnect();
            }
        } finally {
            close();
        }
    }

    private void sendVerifying2Java() {
        // Posted 30 ms later on the handler, giving accept() time to reach read() before a reply
        // can arrive.
        InjectService.messageHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                FloatWindow.getInstance().sendInjectAction("verify#Joyu");
            }
        }, 30);
    }

    /**
     * An empty AppState.handleName means no controller: the virtual device is reported if
     * "virtual_toggle" is on (default true), otherwise a disconnect.
     */
    public void sendDeviceStatus2Java() {
        if (TextUtils.isEmpty(AppState.handleName)) {
            //走虚拟设备逻辑
            if (SettingsStore.getInstance().getBoolean("virtual_toggle", true)) {
                notifyJavaVirtualConnected();
            } else {
                //连接断开
                notifyJavaDeviceDisconnect();
            }
        } else {
            //连接手柄
            notifyJavaDeviceConnected();
        }
    }

    /**
     * Resets per-connection version state and key views, and cancels a pending old-version dialog
     * so it cannot show after the link is gone.
     */
    private void notifyNoConnect() {
        LogUtils2.writeToLogFile("socket disconnected! history ver=" + injectVersion);
        injectVersion = 0;
        injectVersionName = "";
        BusProvider.post(new InjectStatusEvent(false));
        ConnectUtils.notifyAutoConnect(0L);//通知自动连接
        FloatWindow.getInstance().resetSmallKeyViews();
        removeOldVerTipsDialog();
    }

    /**
     * Loops until isConnect turns false or the socket is closed or shut down. Each chunk is split
     * on its own, so a line cut between two reads is handled as two separate values.
     */
    private void read() {
        try {
            char[] readBuffer = new char[16 * 1024];
            int readLen;
            while (isConnect) {
                if (socket != null && !socket.isClosed() && mBufferedReader != null) {
                    if (socket.isConnected()) {
                        if (!socket.isInputShutdown()) {
                            try {
                                while ((readLen = mBufferedReader.read(readBuffer)) > 0) {
                                    String msg = new String(readBuffer, 0, readLen);
                                    String[] msgArray;
                                    // One separator type per chunk. CRLF is tested first so
                                    // "a\r\nb" gives two values rather than empty pieces; empty
                                    // pieces are skipped below.
                                    if (msg.contains("\r\n")) {
                                        msgArray = msg.split("\r\n");
                                    } else if (msg.contains("\r")) {
                                        msgArray = msg.split("\r");
                                    } else if (msg.contains("\n")) {
                                        msgArray = msg.split("\n");
                                    } else {
                                        msgArray = new String[]{msg};
                                    }
                                    for (String value : msgArray) {
                                        //收到注入返回的消息
                                        LogUtils2.logDebug(TAG, "=======read=========" + value);
                                        if (!TextUtils.isEmpty(value)) {
                                            // Checked apart from the chain below, so one value can
                                            // trigger both a game start and a branch below.
                                            if(value.contains("inGame")){
                                                GameSocketMessages.handleGameStarted(value);
                                            }else if(value.contains("disGame")){
                                                GameSocketMessages.onGameStopped();
                                            }

                                            // Order matters because many tests use contains: the
                                            // first match wins. "version_name:3" does not contain
                                            // "version:", so it reaches its own branch.
                                            if (value.startsWith("set_game")) {
                                                //设置游戏
                                                GameSocketMessages.handleRefreshGameInfo(value);
                                            } else if (value.contains("version:")) {
                                                //获取版本
                                                writeVersionAndRefreshDevice(value);
                                            } else if(value.contains("version_name:")){
                                                // Text after the last ':', e.g. "version_name:3.1"
                                                // gives "3.1".
                                                injectVersionName = value.substring(value.lastIndexOf(":")+1,value.length());
                                            }else if (value.startsWith("showMouse")) {
                                                GameSocketMessages.handleMousePosition(value);
                                            }else if (value.contains("closeMouse")) {
                                                GameSocketMessages.handleResetInject(value);
                                            } else if (value.startsWith("move_mouse")) {
                                                //接收到鼠标移动数据
                                                GameSocketMessages.handleMouseMove(value);
                                            } else if (value.contains("isActiveSend")) {
                                                GameSocketMessages.handleActivateInject(value);
                                            } else if (value.contains("keyboard_input_gatt")) {
                                                GameSocketMessages.setGattVisible(true);
                                            } else if (value.contains("keyboard_input_hid")) {
                                                GameSocketMessages.setGattVisible(false);
                                            } else if(value.contains("screen")){
                                                GameSocketMessages.handleScreenSize(value);
                                            } else if(value.contains("PcEvent")){
                                                GameSocketMessages.handleGamepadEvent(value);
                                            } else if(value.contains("login")){
                                                GameSocketMessages.handleLoginAccount(value);
                                            } else if(value.contains("handle")){
                                                GameSocketMessages.handleInjectMode(value);
                                            }else if(value.startsWith("fpsVir")){
                                                    FloatWindow.getInstance().updateSmallKeyText(value);
                                            } else if(value.startsWith("toast")){
                                                // Text between the first and second '#'; a "toast"
                                                // value without '#' throws and the rest of that
                                                // chunk is dropped.
                                                FloatWindow.getInstance().showHandleTips(value.split("#")[1]);
                                            } else if (value.startsWith("code|")) {
                                                GameSocketMessages.handleKeyMessage(value);
                                            } else if(value.startsWith("virMotion")){
                                                GameSocketMessages.handleViewBackground(value);
                                            }
                                        }
                                    }
                                }
                                // End of stream: the injector closed the connection.
                                if (readLen < 0) {
                                    isConnect = false;
                                    notifyNoConnect();
                                }
                            } catch (Exception e) {
                                // Handler or reader errors leave only the inner loop; the outer
                                // loop checks the socket state and reads again.
                                e.printStackTrace();
                            }
                        } else {
                            isConnect = false;
                        }
                    } else {
                        isConnect = false;
                    }
                } else {
                    isConnect = false;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * Parses the text after the last ':', e.g. "version:312" gives 312. A non-numeric tail throws
     * NumberFormatException, which the caller's catch in read() handles.
     */
    private void writeVersionAndRefreshDevice(String value) {
        injectVersion = Integer.valueOf(value.substring(value.lastIndexOf(":") + 1, value.length()));
        LogUtils2.writeToLogFile("socket ver=" + injectVersion);
        if (value.contains("new") || injectVersion == 259 || injectVersion == 261) {
            SettingsStore.getInstance().putBoolean("injectnew", true);
        } else {
            SettingsStore.getInstance().putBoolean("injectnew", false);
        }
        MineGameManager.getInstance().pushToInjector();
        // The status event and device messages go out 300 ms later, on a high-priority task.
        ZApplication.runDelayed(new Runnable() {
            @Override
            public void run() {
                BusProvider.post(new InjectStatusEvent(true));
                ZApplication.runTaskHigh(new Runnable() {
                    @Override
                    public void run() {
                        sendClientPkgName();
                        sendDeviceStatus2Java();
                        checkHuaweiAndroid10();
                        AppState.screenRotation = -1;
                        ActivationReporter.getInstance().reportActive();
                        ActivationReporter.getInstance().reportConnect();
                    }
                });
            }
        }, 300);


        // Shows the tip 8 s later for versions below 304; notifyNoConnect cancels it if the link
        // drops first.
        checkOldVerTipsDialog();
    }


    private void checkOldVerTipsDialog() {
        if (injectVersion < 304) {
            ZApplication.runDelayed(mVerOldTipsRunnable, 8000);
        }
    }

    private void checkHuaweiAndroid10() {
        if (AppVersionUtils.isHuawei() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The first call starts the UDP receive thread; later calls reuse that instance.
            UdpSocketServer.getInstance();
            FloatWindow.getInstance().sendInjectAction("udp_start");
        }
    }

    private void removeOldVerTipsDialog() {
        ZApplication.cancelTask(mVerOldTipsRunnable);
    }

    private Runnable mVerOldTipsRunnable = new Runnable() {
        @Override
        public void run() {
            CommonTipDialog.show(ZApplication.getAppContext(), KeyTemplateUtils.getString(R.string.inject_ver_old_tip));
        }
    };

    /**
     * Nulls socket so sendDataToJava stops writing; closing a java.net.Socket also closes its
     * streams.
     */
    public void close() {
        try {
            if (socket != null) {
                socket.close();
                socket = null;
            }
            if (mBufferedReader != null)
                mBufferedReader.close();
            if (os != null) {
                os.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void sendClientPkgName() {
        FloatWindow.getInstance().sendInjectAction("Client_PkgName#" + ZApplication.getAppContext().getPackageName());
    }

    public void sendInterceptJoystick(boolean nomlmode) {
        FloatWindow.getInstance().sendInjectAction("isnomlmode#" + nomlmode);
    }

    /**
     * Below version 303 the "handleName#" form is used, otherwise "subClass#"; an empty payload
     * means no device.
     */
    public void notifyJavaDeviceDisconnect() {
        if (SocketClient.injectVersion < 303) {
            FloatWindow.getInstance().sendInjectAction("handleName#");
        } else {
            FloatWindow.getInstance().sendInjectAction("subClass#");
        }
    }

    /**
     * Sends nothing while dir mode is active. For 303 and up the payload is the type digit then
     * the address; type 1 takes precedence over 2, e.g. "subClass#2" followed by the address.
     */
    public void notifyJavaDeviceConnected() {
        if (!BluetoothUtils.isDirModeActive()) {
            if (SocketClient.injectVersion < 303) {
                FloatWindow.getInstance().sendInjectAction("handleName#" + AppState.handleName);
                //外设名字，通知java端强制设置宏手柄和直连手柄
                if (BluetoothUtils.isKnownControllerMode()) {
                    FloatWindow.getInstance().sendInjectAction("deviceMode#1");
                } else {
                    FloatWindow.getInstance().sendInjectAction("deviceMode#0");
                }
            } else {
                int type = 0;
                if (BluetoothUtils.isDeviceSubClassSupported()) {
                    type = 1;
                } else if (BluetoothUtils.isKnownControllerMode()) {
                    type = 2;
                }
                FloatWindow.getInstance().sendInjectAction("subClass#" + type + AppState.handleName);
                if (BluetoothUtils.isKnownControllerMode()) {
                    FloatWindow.getInstance().sendInjectAction("deviceMode#1");
                } else {
                    FloatWindow.getInstance().sendInjectAction("deviceMode#0");
                }
            }
        }
    }

    //连接虚拟设备
    public void notifyJavaVirtualConnected() {
        // For versions below 312 the virtual device is reported as a disconnect.
        if (SocketClient.injectVersion < InjectFileManager.LATEST_INJECT_VERSION) {
            notifyJavaDeviceDisconnect();
        } else {
            FloatWindow.getInstance().sendInjectAction("subClass#3VIRTUAL_DEVICE");
            FloatWindow.getInstance().sendInjectAction("deviceMode#0");
        }
    }

    //连接取消虚拟设备
    public void notifyJavaVirtualDisconnect() {
        // Clears the device only when no physical controller is connected; below 312 nothing is
        // sent.
        if (SocketClient.injectVersion < InjectFileManager.LATEST_INJECT_VERSION) {
            return;
        }
        if (TextUtils.isEmpty(AppState.handleName)) {
            FloatWindow.getInstance().sendInjectAction("subClass#");
        }
    }

    public void onDestroy() {
        // Cleared before closing so read() leaves its loop instead of reading again.
        isInit = false;
        mConnectLoop = null;
        isConnect = false;
        close();
    }
}
