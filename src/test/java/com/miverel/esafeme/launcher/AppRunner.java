/*
 * Drives the whole app once under Robolectric and prints what each screen shows. It starts
 * MainActivity, advances time past the splash timeout and grants whatever permissions were last
 * requested. It then signs in and runs the queued services, builds the home activity that the
 * started intent resolves to, and prints that activity before and after the services run again.
 * The show helpers walk the view tree and print the visible text.
 */
package com.miverel.esafeme.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.miverel.esafeme.launcher.activity.MainActivity;
import com.miverel.esafeme.launcher.app.Preferences;
import com.miverel.esafeme.launcher.network.Host;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/**
 * Starts the app under Robolectric, plays the host's part (permissions, typing, services) and
 * prints what each screen shows. Run it with the start command of the README.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    @Test
    public void start() throws Exception {
        // Points the app at the server that Host provides before any activity starts, so the
        // sign-in and licence calls reach it.
        Preferences.setServerMiverel(Host.server());
        System.out.println("(WS_OutDoor stand-in at " + Preferences.getServerMiverel() + ", data in " + Host.data + ")");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        show(main);
        // Advancing the main looper by the splash timeout lets the delayed steps after the splash
        // run before the permission request is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Preferences.getTimeoutSplashScreen()));

        PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        System.out.println("(host grants " + String.join(", ", asked.requestedPermissions) + ")");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // A new int array is all zeros, and zero equals PackageManager.PERMISSION_GRANTED, so
        // every requested permission is reported as granted.
        int[] granted = new int[asked.requestedPermissions.length];
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);

        show(Host.signIn(main, "demo"));
        Host.runServices();
        System.out.println("(files/launcher.xml downloaded: " + new File(main.getFilesDir(), "launcher.xml").exists() + ")");

        Intent intent = shadowOf(main).getNextStartedActivity();
        // The started intent is resolved through the package manager and its class is loaded by
        // name, so the runner follows whichever home activity the app picks.
        ComponentName home = main.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).getComponentInfo().getComponentName();
        Activity homeActivity = Robolectric.buildActivity(Class.forName(home.getClassName()).asSubclass(Activity.class), intent).setup().get();
        show(homeActivity);
        Host.runServices();
        System.out.println("(after the licence check)");
        show(homeActivity);
    }

    static void show(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        show(activity.getWindow().getDecorView(), "  ");
    }

    /**
     * Invisible views are skipped together with their subtrees. An EditText is tested before
     * TextView because it is a TextView too, and it prints as [hint: text]. A non-empty TextView
     * prints its text. A ViewGroup recurses with the same indent, so nesting is not shown.
     */
    private static void show(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof EditText) {
            System.out.println(indent + "[" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                show(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
