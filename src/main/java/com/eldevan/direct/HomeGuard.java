/*
 * Brings the home screen back after the screen goes off and on again. ensure registers a runtime
 * receiver for screen-off and screen-on once per application context. Screen-off is passed to
 * BootOpen. Screen-on runs checkNow: if BootOpen reports due, it posts a recheck on the main
 * looper after the profile's takeOverDelayMs, and that recheck calls bringBack, which starts
 * MainActivity. armedOn is the only shared state, and it prevents a second registration.
 */
package com.eldevan.direct;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * 守护：灭屏时记下时刻，亮屏后若该再打开一次，延迟 takeOverDelayMs 把首页拉回来。
 */
public final class HomeGuard {

    static final String TAG = "FamilyGuard";

    /** 已注册接收器的 application context；每个进程只注册一次。 */
    private static Context armedOn;

    private HomeGuard() {}

    /**
     * Synchronized so that two callers cannot both see armedOn unset and register two receivers.
     */
    static synchronized void ensure(Context context) {
        Context app = context.getApplicationContext();
        // Callers pass an activity or a job service, but both resolve to the same application
        // context, so every call after the first returns here.
        if (app == armedOn) return;
        // Screen on and off broadcasts reach only receivers registered at runtime, so this
        // registration cannot be moved into the manifest.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    BootOpen.noteScreenOff(c);
                } else {
                    // The filter holds only two actions, so anything that is not screen-off is
                    // screen-on.
                    checkNow(c);
                }
            }
        }, filter);
        armedOn = app;
        Log.i(TAG, "armed");
    }

    static void checkNow(Context context) {
        final Context app = context.getApplicationContext();
        // This first check avoids posting anything when no takeover is due.
        if (!BootOpen.due(app)) return;
        // Posting on the main looper works whether the caller is a receiver or a job. For example,
        // with takeOverDelayMs 3000 the launch happens 3000 ms after screen-on.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // due is checked again after the delay, so a state change during the wait, such as
                // home being opened, cancels the launch.
                if (BootOpen.due(app)) bringBack(app, "due");
            }
        }, DeviceProfile.current(app).takeOverDelayMs);
    }

    static boolean bringBack(Context context, String reason) {
        Intent launch = new Intent(context, MainActivity.class);
        // NEW_TASK is required when the context is not an activity, such as the application
        // context used here.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A failed start is logged with its reason and reported as false, so callers can tell that
        // nothing opened.
        try {
            context.startActivity(launch);
        } catch (Exception e) {
            Log.w(TAG, "bringBack (" + reason + ") failed: " + e);
            return false;
        }
        Log.i(TAG, "bringBack (" + reason + ")");
        return true;
    }
}
