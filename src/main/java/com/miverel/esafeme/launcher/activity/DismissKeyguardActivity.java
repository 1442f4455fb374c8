/*
 * Asks the system to dismiss the keyguard and finishes at once, choosing the call by API level.
 */
package com.miverel.esafeme.launcher.activity;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * Asks the system to dismiss the keyguard, then finishes.
 */
public class DismissKeyguardActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From API 26, KeyguardManager.requestDismissKeyguard is used. Older releases get the
        // FLAG_DISMISS_KEYGUARD window flag instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).requestDismissKeyguard(this, null);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
        finish();
    }
}
