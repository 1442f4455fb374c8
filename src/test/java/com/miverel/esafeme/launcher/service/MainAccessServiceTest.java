/*
 * Exercises MainAccessService under Robolectric by counting the accessibility overlay windows it
 * adds through the window manager. Before each test a launcher.xml is written through
 * HomeActivityTest and loaded into LauncherParameters, then the service is created. Each test
 * calls onServiceConnected, then sends lock and unlock broadcasts, touches the overlay or feeds
 * key events. The keyguard state, set through the KeyguardManager shadow, selects between the
 * locked and unlocked cases.
 */
package com.miverel.esafeme.launcher.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.miverel.esafeme.launcher.activity.DismissKeyguardActivity;
import com.miverel.esafeme.launcher.activity.HomeActivity;
import com.miverel.esafeme.launcher.activity.HomeActivityTest;
import com.miverel.esafeme.launcher.model.LauncherParameters;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class MainAccessServiceTest {

    private MainAccessService service;

    @Before
    public void connect() throws Exception {
        HomeActivityTest.writeLauncherXml("<statusBarExpand>1</statusBarExpand>");
        // load() reads the file just written, so the shared instance holds these values when the
        // service is created and connected.
        LauncherParameters.getInstance().load();
        service = Robolectric.buildService(MainAccessService.class).create().get();
    }

    /** The accessibility overlay windows now shown. */
    private List<View> windows() {
        // ShadowWindowManagerImpl keeps each view added and not yet removed; the filter keeps only
        // accessibility overlays.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(WindowManager.class))).getViews();
        return views.stream().filter(view -> ((WindowManager.LayoutParams) view.getLayoutParams()).type
                == WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY).collect(Collectors.toList());
    }

    private void broadcast(String action) {
        service.sendBroadcast(new Intent(action));
        // Idling runs the service's receiver before the windows are counted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusBarLockFromHomeActivityAddsOneWindowAndUnlockRemovesIt() throws Exception {
        service.onServiceConnected();
        // With statusBarExpand 1 and the keyguard unlocked, connecting adds no overlay.
        assertEquals(0, windows().size());

        // The file is rewritten with statusBarExpand 0 before HomeActivity starts; after that, the
        // lock broadcast adds one window.
        HomeActivityTest.writeLauncherXml("<background>#FFFFFFFF</background><statusBarExpand>0</statusBarExpand>");
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        broadcast(MainAccessService.ACTION_LOCK_STATUS_BAR);
        assertEquals(1, windows().size());

        broadcast(MainAccessService.ACTION_UNLOCK_STATUS_BAR);
        assertEquals(0, windows().size());
        // Destroying the activity keeps it from lingering into later tests.
        home.destroy();
    }

    @Test
    public void screenLockAddsTheOverlayAndUnlockRemovesIt() {
        service.onServiceConnected();
        // onInterrupt between connecting and locking still leaves the lock broadcast able to add
        // the overlay.
        service.onInterrupt();
        broadcast(MainAccessService.ACTION_LOCK_SCREEN);
        // The lock is sent twice, yet the count stays at 1, so a repeated lock adds no second
        // window.
        broadcast(MainAccessService.ACTION_LOCK_SCREEN);
        assertEquals(1, windows().size());

        broadcast(MainAccessService.ACTION_UNLOCK_SCREEN);
        assertEquals(0, windows().size());
    }

    @Test
    public void swipeOnTheLockedKeyguardStartsDismissKeyguardActivity() {
        // The keyguard is locked before connecting, so connecting already shows an overlay, taken
        // as windows().get(0).
        shadowOf(service.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        service.onServiceConnected();
        View overlay = windows().get(0);
        // A single ACTION_MOVE at (0, 0) stands for the swipe.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0, 0));

        Intent dismiss = shadowOf(service).getNextStartedActivity();
        assertEquals(DismissKeyguardActivity.class.getName(), dismiss.getComponent().getClassName());
        // The activity is already finishing by the end of create.
        Activity activity = Robolectric.buildActivity(DismissKeyguardActivity.class, dismiss).create().get();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void keyFilterAsHomeApp() {
        service.onServiceConnected();
        // While unlocked, the app-switch key is consumed (true), while back and volume pass
        // through (false).
        assertTrue(service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_APP_SWITCH)));
        assertFalse(service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));

        shadowOf(service.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        // Once the keyguard is locked, back is consumed too.
        assertTrue(service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }
}
