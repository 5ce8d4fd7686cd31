package com.dortabex.center.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.dortabex.center.business.device.StatisticsHelper;
import com.dortabex.center.common.file.StorageDirs;
import com.dortabex.center.common.prefs.SettingsStore;
import com.dortabex.center.receiver.NetworkChangeReceiver;
import com.dortabex.center.receiver.PackageChangeReceiver;
import com.dortabex.center.ui.service.InjectService;
import com.dortabex.center.ui.service.StatisticsService;
import com.dortabex.center.utils.ActivityStack;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The application: its context, the main-thread and background runners, and the stack of live
 * activities.
 */
public class ZApplication extends Application {

    private static ZApplication instance;
    private static Handler mainHandler;
    /** Live activities, oldest first. */
    private static final List<Activity> activityStack = new ArrayList<>();

    /** Threads at low priority, as many as the tasks need (SocketClient's loop holds one for good). */
    private static final ExecutorService lowExecutor = Executors.newCachedThreadPool(priorityFactory(Process.THREAD_PRIORITY_BACKGROUND));
    /** Threads at default priority, as many as the tasks need. */
    private static final ExecutorService highExecutor = Executors.newCachedThreadPool(priorityFactory(Process.THREAD_PRIORITY_DEFAULT));

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        synchronized (activityStack) {
            activityStack.clear();
            ActivityStack.activities.clear();
        }
        StorageDirs.init(this, getExternalStoragePath());
        SettingsStore.getInstance().setContext(this);
        readScreenSize();
        registerActivityLifecycleCallbacks(new StackCallbacks());
        startBackgroundParts();
    }

    /**
     * What runs by itself from launch: InjectService (foreground on O+), the statistics upload
     * every 30 minutes, and the receivers that a manifest entry no longer reaches on N+/O+.
     */
    protected void startBackgroundParts() {
        Intent inject = new Intent(this, InjectService.class);
        if (Build.VERSION.SDK_INT >= 26) {
            startForegroundService(inject);
        } else {
            startService(inject);
        }
        StatisticsHelper.scheduleService(this, 30 * 60, StatisticsService.class, "upload");
        registerReceiver(new NetworkChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        IntentFilter packages = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packages.addAction(Intent.ACTION_PACKAGE_REPLACED);
        packages.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packages.addDataScheme("package");
        registerReceiver(new PackageChangeReceiver(), packages);
    }

    /** The real display size, long side as width, as the key layouts expect in landscape. */
    private void readScreenSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.getDefaultDisplay().getRealMetrics(metrics);
        } else {
            metrics = getResources().getDisplayMetrics();
        }
        AppState.screenRealWidth = Math.max(metrics.widthPixels, metrics.heightPixels);
        AppState.screenRealHeight = Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    public static Context getAppContext() {
        return instance;
    }

    public static boolean isDebugBuild() {
        return instance != null && (instance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** The external storage root, with no trailing '/'. */
    public static String getExternalStoragePath() {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        while (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    private static synchronized Handler getMainHandler() {
        Looper main = Looper.getMainLooper();
        if (mainHandler == null || mainHandler.getLooper() != main) {
            mainHandler = new Handler(main);
        }
        return mainHandler;
    }

    /** Runs at once when called on the main thread, otherwise posts to it. */
    public static void runOnMainThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            getMainHandler().post(task);
        }
    }

    /** Runs on the main thread after delayMillis; cancelTask removes it before it runs. */
    public static void runDelayed(Runnable task, long delayMillis) {
        getMainHandler().postDelayed(task, delayMillis);
    }

    public static void cancelTask(Runnable task) {
        if (task != null) {
            getMainHandler().removeCallbacks(task);
        }
    }

    public static void runTaskLow(Runnable task) {
        lowExecutor.execute(task);
    }

    public static void runTaskHigh(Runnable task) {
        highExecutor.execute(task);
    }

    /** The activity created last that is still alive, or null. */
    public static Activity getTopActivity() {
        synchronized (activityStack) {
            return activityStack.isEmpty() ? null : activityStack.get(activityStack.size() - 1);
        }
    }

    /** The activity below the top one, or null. */
    public static Activity getPenultimateActivity() {
        synchronized (activityStack) {
            return activityStack.size() < 2 ? null : activityStack.get(activityStack.size() - 2);
        }
    }

    /** Live activities, oldest first (a copy). */
    public static List<Activity> getActivities() {
        synchronized (activityStack) {
            return new ArrayList<>(activityStack);
        }
    }

    private static ThreadFactory priorityFactory(final int priority) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(final Runnable r) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Process.setThreadPriority(priority);
                        r.run();
                    }
                });
                thread.setDaemon(true);
                return thread;
            }
        };
    }

    private static class StackCallbacks implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            synchronized (activityStack) {
                activityStack.add(activity);
                ActivityStack.activities.add(activity.getClass());
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            synchronized (activityStack) {
                activityStack.remove(activity);
                ActivityStack.activities.remove(activity.getClass());
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    }
}
