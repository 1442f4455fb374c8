package com.miverel.esafeme.launcher.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.miverel.esafeme.launcher.ExitCodeEntryActivity;
import com.miverel.esafeme.launcher.R;
import com.miverel.esafeme.launcher.model.RelativeLayoutButton;
import com.miverel.esafeme.launcher.util.VernamCipher;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    static final String GRID = "<background>#FFFFFFFF</background><rowsNumber>2</rowsNumber><columnsNumber>2</columnsNumber>"
            + "<rowsNumberDisplayed>2</rowsNumberDisplayed><columnsNumberDisplayed>2</columnsNumberDisplayed>";

    private ActivityController<HomeActivity> controller;

    static String tile(int row, int column, String title, int click, String action) {
        return "<tile><row>" + row + "</row><column>" + column + "</column><title>" + title + "</title>"
                + "<textColor>#FF000000</textColor><background>#FFFFFFFF</background>" + action
                + "<click>" + click + "</click></tile>";
    }

    /** Writes files/launcher.xml with the given elements and starts HomeActivity as HOME does. */
    HomeActivity start(String elements) throws Exception {
        try (FileOutputStream out = new FileOutputStream(RuntimeEnvironment.getApplication().getFilesDir() + "/launcher.xml")) {
            out.write(("<xmlLAUNCHER>" + elements + "</xmlLAUNCHER>").getBytes(StandardCharsets.UTF_8));
        }
        controller = Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        return controller.get();
    }

    @After
    public void destroy() {
        if (controller != null) {
            controller.destroy();
        }
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private RelativeLayoutButton tileView(HomeActivity activity, String title) {
        return (RelativeLayoutButton) find(activity.getWindow().getDecorView(), title).getParent();
    }

    @Test
    public void pagesShowTheTilesOfEachColumnAndEmptyCells() throws Exception {
        HomeActivity activity = start(GRID + tile(1, 1, "One", 1, "") + tile(2, 1, "Two", 1, "") + tile(1, 2, "Three", 1, ""));
        ViewPager pager = activity.findViewById(R.id.viewpager);

        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0.5f, pager.getAdapter().getPageWidth(0), 0f);
        ViewGroup secondPage = (ViewGroup) ((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter()).getItem(1).getView();
        assertNotNull(find(secondPage, "Three"));
        View emptyCell = ((ViewGroup) secondPage.getChildAt(1)).getChildAt(0);
        assertFalse(emptyCell instanceof RelativeLayoutButton);
        assertNotNull(find(pager, "One"));
        assertNotNull(find(pager, "Two"));
    }

    @Test
    public void gridWithoutCellsToastsAndExits() throws Exception {
        HomeActivity activity = start("<columnsNumber>0</columnsNumber>");

        assertEquals(activity.getString(R.string.invalid_parameters) + " " + activity.getString(R.string.contact_administrator),
                ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void clickStartsTheConfiguredAppOrCall() throws Exception {
        HomeActivity activity = start(GRID
                + tile(1, 1, "App", 1, "<application><package>com.example.notes</package><activity>com.example.notes.Main</activity><data>x</data></application>")
                + tile(2, 1, "Call", 1, "<intention><action>android.intent.action.CALL</action><data>5551234</data></intention>"));

        tileView(activity, "App").performClick();
        Intent app = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.notes", "com.example.notes.Main"), app.getComponent());
        assertEquals("x", app.getStringExtra("data"));

        tileView(activity, "Call").performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5551234", call.getDataString());

        shadowOf(activity.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        tileView(activity, "Call").performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        AlertDialog hangUp = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(hangUp).getMessage().toString().startsWith(activity.getString(R.string.call_in_progress)));
    }

    @Test
    public void doubleAndLongClickTypes() throws Exception {
        String settings = "<intention><action>android.settings.SETTINGS</action><data></data></intention>";
        HomeActivity activity = start(GRID + tile(1, 1, "Double", 2, settings) + tile(2, 1, "Long", 3, settings));

        tileView(activity, "Double").performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        tileView(activity, "Double").performClick();
        assertEquals("android.settings.SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());

        tileView(activity, "Long").performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        tileView(activity, "Long").performLongClick();
        assertEquals("android.settings.SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void appFoundByLabelStartsAndAnUnknownOneToasts() throws Exception {
        PackageInfo notes = new PackageInfo();
        notes.packageName = "com.example.notes";
        notes.applicationInfo = new android.content.pm.ApplicationInfo();
        notes.applicationInfo.packageName = notes.packageName;
        notes.applicationInfo.nonLocalizedLabel = "Notés";
        ComponentName main = new ComponentName(notes.packageName, "com.example.notes.Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(notes);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, launcher);
        HomeActivity activity = start(GRID
                + tile(1, 1, "Notes", 1, "<application><label>Notes</label></application>")
                + tile(2, 1, "Missing", 1, "<application><label>Missing</label></application>"));

        tileView(activity, "Notes").performClick();
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());

        tileView(activity, "Missing").performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.error_launching_application), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blockedForegroundPackageBringsHomeBack() throws Exception {
        HomeActivity activity = start(GRID + "<blockedPackage>com.example.games</blockedPackage>");
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(activity.getSystemService(UsageStatsManager.class))
                .addEvent("com.example.games", System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertEquals(activity.getString(R.string.application_not_authorized), ShadowToast.getTextOfLatestToast());
    }

    /** Back, then the code typed and Enter in ExitCodeEntryActivity; returns that activity. */
    private ExitCodeEntryActivity enter(HomeActivity activity, String code) {
        activity.onBackPressed();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ExitCodeEntryActivity entry = Robolectric.buildActivity(ExitCodeEntryActivity.class, intent).setup().get();
        ((EditText) entry.findViewById(R.id.editText)).setText(code);
        entry.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();
        return entry;
    }

    @Test
    public void exitCodeLeavesTheLauncher() throws Exception {
        HomeActivity activity = start(GRID + "<exitCode>1234</exitCode>");
        shadowOf(activity).clearNextStartedActivities();
        enter(activity, "1234");

        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void wrongCodeToastsAndStays() throws Exception {
        HomeActivity activity = start(GRID + "<exitCode>1234</exitCode>");
        shadowOf(activity).clearNextStartedActivities();
        ExitCodeEntryActivity entry = enter(activity, "4321");

        assertEquals(entry.getString(R.string.incorrect_code), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void dynamicCodeOfTheLastFiveMinutesLeaves() throws Exception {
        HomeActivity activity = start(GRID + "<exitCode>1234</exitCode>");
        shadowOf(activity).clearNextStartedActivities();
        SimpleDateFormat day = new SimpleDateFormat("ddMMyy", Locale.getDefault());
        day.setTimeZone(TimeZone.getTimeZone("GMT"));
        String time = new SimpleDateFormat("HHmmss", Locale.getDefault()).format(new Date(System.currentTimeMillis() - 10000));
        enter(activity, new String(VernamCipher.encrypt(time.getBytes(), day.format(new Date()).getBytes())));

        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWithoutExitCodeDoesNothing() throws Exception {
        HomeActivity activity = start(GRID);
        shadowOf(activity).clearNextStartedActivities();
        activity.onBackPressed();

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }
}
