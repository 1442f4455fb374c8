/*
 * Drives MainActivity under Robolectric through its start paths: permissions granted and the
 * splash delay waited out, then a sign-in whose result is fed back and whose SOAPHelper calls Host
 * runs, a cancelled sign-in, or refused permissions. The tests check for the home intent with a
 * saved launcher.xml, an error dialog or a toast, and each test checks that the activity ends up
 * finishing.
 */
package com.miverel.esafeme.launcher.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.miverel.esafeme.launcher.R;
import com.miverel.esafeme.launcher.app.App;
import com.miverel.esafeme.launcher.app.Preferences;
import com.miverel.esafeme.launcher.network.Host;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts MainActivity, waits out the splash with the permissions granted, returns it. */
    private MainActivity startGranted() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Every test that uses startGranted fails if the version label shown differs from "3.4.0".
        assertEquals("3.4.0", ((TextView) activity.findViewById(R.id.tv_version)).getText().toString());
        // Permissions are granted before the splash delay runs out; refusedPermissionsFinish skips
        // this step and so gets a permission request instead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(App.getPermissions());
        // idleFor runs the main looper tasks posted with delays up to the splash timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Preferences.getTimeoutSplashScreen()));
        return activity;
    }

    /** Starts against the stand-in, signs in as device and runs the configuration download. */
    private MainActivity signedIn(String device) throws Exception {
        // Points the app at the local HTTPS server that Host starts once per JVM on a temp copy of
        // stubs/server/DATA, before the activity exists.
        Preferences.setServerMiverel(Host.server());
        MainActivity activity = startGranted();
        // Host.signIn takes the sign-in request MainActivity started, types the id into the login
        // form, clicks it and feeds the login result back.
        Host.signIn(activity, device);
        // Keeps running started SOAPHelper intents until none is left, including those started by
        // earlier answers.
        Host.runServices();
        return activity;
    }

    @Test
    public void firstStartSignsInDownloadsTheConfigurationAndGoesHome() throws Exception {
        MainActivity activity = signedIn("demo");

        // The server data holds a demo/launcher.xml, so the download succeeds and the file lands
        // in the app's files folder.
        assertEquals("demo", Preferences.getRegistrationId());
        assertTrue(new File(activity.getFilesDir(), "launcher.xml").exists());
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unknownDeviceShowsInvalidParametersAndItsButtonFinishes() throws Exception {
        // The server has no folder for "unknown", so LAUNCHER_GetConfigFile answers an empty
        // string.
        MainActivity activity = signedIn("unknown");

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.invalid_parameters), shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets work posted by the button click run before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelledSignInFinishes() {
        MainActivity activity = startGranted();
        // Once the splash ends with permissions granted, the next activity started for result is
        // the sign-in request.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedPermissionsFinish() {
        // Runs the same flow with the rationale flag true and then false; both must end in the
        // toast and finishing.
        for (boolean mayAskAgain : new boolean[] {true, false}) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Preferences.getTimeoutSplashScreen()));
            // Permissions were not granted, so the activity asked for them; asked holds what it
            // requested.
            String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(asked[0], mayAskAgain);
            activity.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

            assertEquals(activity.getString(R.string.must_allow_all_permissions), ShadowToast.getTextOfLatestToast());
            assertTrue(activity.isFinishing());
        }
    }
}
