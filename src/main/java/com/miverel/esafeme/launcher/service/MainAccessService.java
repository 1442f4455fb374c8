/*
 * Runs as an accessibility service that, while this app is the default home app, keeps the user in
 * the launcher. It swallows the app-switch key, and the back key while the keyguard is locked, and
 * it can lock the status bar. It can also place a transparent view over the screen that opens
 * DismissKeyguardActivity when the user drags a finger across the locked screen.
 * onServiceConnected registers a receiver for five actions, so the rest of the app drives locking
 * by broadcast, and that receiver shares the StatusBarLocker, overlay and view created there.
 */
package com.miverel.esafeme.launcher.service;

import android.accessibilityservice.AccessibilityService;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.miverel.esafeme.launcher.activity.DismissKeyguardActivity;
import com.miverel.esafeme.launcher.model.LauncherParameters;
import com.miverel.esafeme.launcher.util.OverlayView;
import com.miverel.esafeme.launcher.util.PackageUtils;
import com.miverel.esafeme.launcher.util.StatusBarLocker;

public class MainAccessService extends AccessibilityService {

    private static final String TAG = "MainAccessService";

    /**
     * The receiver's filter accepts only these five actions.
     */
    public static final String ACTION_LOCK_STATUS_BAR   = "com.miverel.esafeme.launcher.LOCK_STATUS_BAR";
    public static final String ACTION_UNLOCK_STATUS_BAR = "com.miverel.esafeme.launcher.UNLOCK_STATUS_BAR";
    public static final String ACTION_LOCK_SCREEN       = "com.miverel.esafeme.launcher.LOCK_SCREEN";
    public static final String ACTION_UNLOCK_SCREEN     = "com.miverel.esafeme.launcher.UNLOCK_SCREEN";
    public static final String ACTION_STOP              = "com.miverel.esafeme.launcher.STOP";

    private StatusBarLocker statusBarLocker;
    private OverlayView overlayView;
    private View view;
    private MessageReceiver messageReceiver;

    @Override
    public void onInterrupt() {}

    /**
     * Undoes the registration made in onServiceConnected; the null check covers a service
     * destroyed before it connected.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (messageReceiver != null) {
            unregisterReceiver(messageReceiver);
            messageReceiver = null;
        }
    }

    @Override
    protected void onServiceConnected() {

        // Register a receiver for the actions sent by the launcher
        IntentFilter intentFilter = new IntentFilter(ACTION_LOCK_STATUS_BAR);
        intentFilter.addAction(ACTION_UNLOCK_STATUS_BAR);
        intentFilter.addAction(ACTION_LOCK_SCREEN);
        intentFilter.addAction(ACTION_UNLOCK_SCREEN);
        intentFilter.addAction(ACTION_STOP);
        messageReceiver = new MessageReceiver();
        // From API 33 a runtime receiver must state whether it is exported, and
        // RECEIVER_NOT_EXPORTED limits senders to this app. Older versions instead require senders
        // to hold the app-specific permission named here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(messageReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(messageReceiver, intentFilter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }

        // Define a StatusBarLocker to lock the Status Bar
        statusBarLocker = new StatusBarLocker(this);

        /**
         * Define a customized view in order to intercept the touch events
         * Once this transparent view is added into the system overlay
         * we can intercept the touch event (especially the ACTION_MOVE event)
         */
        overlayView = new OverlayView(this);
        view = new View(this);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Move events are consumed, and while the keyguard is locked they launch
                // DismissKeyguardActivity. NEW_TASK is needed to start an activity from a service
                // context. Other actions call performClick and return false, leaving them
                // unconsumed.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (((KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked()) {
                        Intent dismissKeyguardIntent = new Intent(MainAccessService.this, DismissKeyguardActivity.class);
                        dismissKeyguardIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(dismissKeyguardIntent);
                    }
                    return true;
                }
                else {
                    view.performClick();
                }
                return false;
            }
        });

        // Only when this package is the current home app: the overlay goes up at once if the
        // keyguard is already locked, and the status bar is locked unless statusBarExpand is true,
        // which defaults to false.
        if (PackageUtils.nameOfHomeApp(this).equals(getPackageName())) {
            if (((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked()) {
                overlayView.add(view);
            }
            if (!LauncherParameters.getInstance().getStatusBarExpand()) {
                statusBarLocker.lock();
            }
        }
    }

    // Override this event to give the ability to filter the specific
    // behaviour when we press a key
    // Return true to consume the event, otherwise let the default handling run
    @Override
    protected boolean onKeyEvent(KeyEvent event) {
        // Checked on every key event, so the blocking stops as soon as another app becomes home.
        // Returning true consumes the key.
        if (PackageUtils.nameOfHomeApp(this).equals(getPackageName())) {
            if (((KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked() && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
                return true;
            }
            else if (event.getKeyCode() == KeyEvent.KEYCODE_APP_SWITCH) {
                return true;
            }
        }
        return super.onKeyEvent(event);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {}


    /**
     * Only the lock case creates a StatusBarLocker when one is missing; the other cases use the
     * fields set up in onServiceConnected.
     */
    private class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case ACTION_LOCK_STATUS_BAR:
                    if (statusBarLocker == null) {
                        statusBarLocker = new StatusBarLocker(context);
                    }
                    statusBarLocker.lock();
                    break;
                case ACTION_STOP:
                    // From API 24 disableSelf turns the whole service off. Older versions cannot
                    // do that, so the status bar lock and overlay are undone instead while the
                    // service keeps running.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        disableSelf();
                    }
                    else {
                        statusBarLocker.unlock();
                        overlayView.remove(view);
                    }
                    break;
                case ACTION_UNLOCK_STATUS_BAR:
                    statusBarLocker.unlock();
                    break;
                case ACTION_LOCK_SCREEN:
                    overlayView.add(view);
                    break;
                case ACTION_UNLOCK_SCREEN:
                    overlayView.remove(view);
                    break;
            }
        }
    }
}
