/*
 * Empty activity that LauncherActivity enables briefly as a second home target.
 */
package com.miverel.esafeme.launcher;

import android.app.Activity;

public class FakeHomeActivity extends Activity {
}
