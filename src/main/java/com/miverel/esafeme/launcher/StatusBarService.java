/*
 * Locks the status bar for as long as this service lives. The locker is created and locked in
 * onCreate and unlocked in onDestroy, so stopping the service is what frees the bar.
 */
package com.miverel.esafeme.launcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.miverel.esafeme.launcher.util.StatusBarLocker;

/**
 * Keeps the status bar locked while it runs.
 */
public class StatusBarService extends Service {

    private StatusBarLocker statusBarLocker;

    @Override
    public void onCreate() {
        super.onCreate();
        statusBarLocker = new StatusBarLocker(this);
        statusBarLocker.lock();
    }

    @Override
    public void onDestroy() {
        statusBarLocker.unlock();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind, so the service is only ever started.
        return null;
    }
}
