/*
 * Robolectric tests of HomeActivity, each driven by a files/launcher.xml written just before
 * start. They cover how the pager lays tiles out into pages, click types and what a tile launches,
 * blocked apps, exit and dynamic codes, and permission prompts. Against the server from Host they
 * also cover licence checks, sign-in, sync, push messages and system broadcasts. start writes the
 * XML and builds the activity with a HOME intent, and the controller it keeps is destroyed after
 * each test unless the test cleared it. find and tileView locate tiles by title.
 */
package com.miverel.esafeme.launcher.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.miverel.esafeme.launcher.ExitCodeEntryActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.miverel.esafeme.launcher.R;
import com.miverel.esafeme.launcher.app.Preferences;
import com.miverel.esafeme.launcher.firebase.FCMService;
import com.miverel.esafeme.launcher.fragment.PageFragment;
import com.miverel.esafeme.launcher.model.Application;
import com.miverel.esafeme.launcher.model.Intention;
import com.miverel.esafeme.launcher.model.Tile;
import com.miverel.esafeme.launcher.network.Host;
import com.miverel.esafeme.launcher.service.MainAccessService;
import com.miverel.esafeme.launcher.model.RelativeLayoutButton;
import com.miverel.esafeme.launcher.util.VernamCipher;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.time.Duration;
import java.util.Date;
import java.util.List;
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

    /**
     * A white 2 by 2 grid shown entirely on one screen. Tests append tiles to it or use replace to
     * change one value.
     */
    static final String GRID = "<background>#FFFFFFFF</background><rowsNumber>2</rowsNumber><columnsNumber>2</columnsNumber>"
            + "<rowsNumberDisplayed>2</rowsNumberDisplayed><columnsNumberDisplayed>2</columnsNumberDisplayed>";

    /**
     * Set by start and used by destroy(). It is null when the test destroyed the activity itself.
     */
    private ActivityController<HomeActivity> controller;

    /**
     * Builds one tile element. action is raw XML for an application or intention element, or ""
     * for none. As doubleAndLongClickTypes shows, click 1 launches on a single click, 2 on a
     * double click and 3 on a long click.
     */
    static String tile(int row, int column, String title, int click, String action) {
        return "<tile><row>" + row + "</row><column>" + column + "</column><title>" + title + "</title>"
                + "<textColor>#FF000000</textColor><background>#FFFFFFFF</background>" + action
                + "<click>" + click + "</click></tile>";
    }

    /** Writes files/launcher.xml with the given elements. */
    public static void writeLauncherXml(String elements) throws Exception {
        // Overwrites files/launcher.xml, wrapping the elements in the xmlLAUNCHER root.
        try (FileOutputStream out = new FileOutputStream(RuntimeEnvironment.getApplication().getFilesDir() + "/launcher.xml")) {
            out.write(("<xmlLAUNCHER>" + elements + "</xmlLAUNCHER>").getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Writes files/launcher.xml with the given elements and starts HomeActivity as HOME does. */
    HomeActivity start(String elements) throws Exception {
        writeLauncherXml(elements);
        // setup() runs create, start and resume, so the pages are built by the time this returns.
        controller = Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        return controller.get();
    }

    @After
    public void destroy() {
        // Skipped when a test already destroyed and cleared the controller, which avoids a second
        // destroy.
        if (controller != null) {
            controller.destroy();
        }
    }

    /**
     * Depth-first search that returns the first TextView whose text equals the string, or null.
     * contentEquals also matches text held as a styled CharSequence.
     */
    public static View find(View view, String text) {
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
        // The title TextView sits directly in the tile view, so its parent is the clickable
        // RelativeLayoutButton.
        return (RelativeLayoutButton) find(activity.getWindow().getDecorView(), title).getParent();
    }

    @Test
    public void pagesShowTheTilesOfEachColumnAndEmptyCells() throws Exception {
        // In this 2-column grid, column 1 holds One and Two and column 2 holds only Three, which
        // leaves row 2 of the second page empty.
        HomeActivity activity = start(GRID + tile(1, 1, "One", 1, "") + tile(2, 1, "Two", 1, "") + tile(1, 2, "Three", 1, ""));
        ViewPager pager = activity.findViewById(R.id.viewpager);

        // There is one page per column, so 2 columns give 2 pages. With columnsNumberDisplayed 2,
        // each page is 1/2 = 0.5 of the pager wide.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0.5f, pager.getAdapter().getPageWidth(0), 0f);
        ViewGroup secondPage = (ViewGroup) ((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter()).getItem(1).getView();
        assertNotNull(find(secondPage, "Three"));
        // The second child of the second page is its row 2. That row's only child must be a
        // placeholder, not a tile.
        View emptyCell = ((ViewGroup) secondPage.getChildAt(1)).getChildAt(0);
        assertFalse(emptyCell instanceof RelativeLayoutButton);
        assertNotNull(find(pager, "One"));
        assertNotNull(find(pager, "Two"));
    }

    @Test
    public void pagesFollowTheGridRowsNotTheDisplayedRows() throws Exception {
        // rowsNumberDisplayed becomes 3 while the grid keeps 2 rows. Pages must still follow the
        // grid: One and Two on page 0, Three and Four on page 1.
        HomeActivity activity = start(GRID.replace("<rowsNumberDisplayed>2", "<rowsNumberDisplayed>3")
                + tile(1, 1, "One", 1, "") + tile(2, 1, "Two", 1, "") + tile(1, 2, "Three", 1, "") + tile(2, 2, "Four", 1, ""));
        androidx.fragment.app.FragmentPagerAdapter adapter = (androidx.fragment.app.FragmentPagerAdapter) ((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter();

        assertNotNull(find(adapter.getItem(0).getView(), "Two"));
        assertNotNull(find(adapter.getItem(1).getView(), "Three"));
        assertNotNull(find(adapter.getItem(1).getView(), "Four"));
    }

    @Test
    public void pageArgumentsReadBackFromAParcelKeepMissingPartsAndApplicationData() {
        ArrayList<Tile> tiles = new ArrayList<>();
        // The first tile has only an intention and the second only an application with a package
        // and data.
        tiles.add(new Tile(1, 1, "Call", null, null, new Intention(Intent.ACTION_CALL, "112"), null, null, 1));
        tiles.add(new Tile(2, 1, "Notes", null, null, null, new Application(null, "com.example.notes", null, null, "memo"), null, 1));
        // The same Parcel round trip as for the parameters tiles, here with model.Tile. The test's
        // class loader lets the tile class resolve on reading.
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(PageFragment.newInstance("#FFFFFFFF", tiles).getArguments());
        parcel.setDataPosition(0);
        ArrayList<Tile> read = parcel.readBundle(getClass().getClassLoader()).getParcelableArrayList("Tiles");
        parcel.recycle();

        assertEquals("112", read.get(0).getIntention().getData());
        assertNull(read.get(0).getApplication());
        assertNull(read.get(1).getIntention());
        assertEquals("memo", read.get(1).getApplication().getData());
    }

    @Test
    public void gridWithoutCellsToastsAndExits() throws Exception {
        // With zero columns the grid has no cells. The toast joins the invalid-parameters and
        // contact-administrator texts with a space, and the activity finishes.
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
        // The explicit component is built from the package and activity elements, and the data
        // element travels as the "data" string extra.
        assertEquals(new ComponentName("com.example.notes", "com.example.notes.Main"), app.getComponent());
        assertEquals("x", app.getStringExtra("data"));

        tileView(activity, "Call").performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The intention's data becomes a tel: URI for the CALL action.
        assertEquals("tel:5551234", call.getDataString());

        // With a call already off-hook, clicking Call starts nothing. An alert whose message
        // begins with the call-in-progress text appears instead.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        tileView(activity, "Call").performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        AlertDialog hangUp = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(hangUp).getMessage().toString().startsWith(activity.getString(R.string.call_in_progress)));
    }

    @Test
    public void doubleAndLongClickTypes() throws Exception {
        // The intention has empty data, so the settings action is checked with no data.
        String settings = "<intention><action>android.settings.SETTINGS</action><data></data></intention>";
        HomeActivity activity = start(GRID + tile(1, 1, "Double", 2, settings) + tile(2, 1, "Long", 3, settings));

        // A double-click tile ignores the first click and launches on the second one.
        tileView(activity, "Double").performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        tileView(activity, "Double").performClick();
        assertEquals("android.settings.SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());

        // A long-click tile ignores a plain click and launches only on a long click.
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
        // The installed app's label carries an accent, and the tile asks for the unaccented label,
        // so the match only works once accents are removed from installed labels.
        notes.applicationInfo.nonLocalizedLabel = "Notés";
        ComponentName main = new ComponentName(notes.packageName, "com.example.notes.Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(notes);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        // A MAIN/LAUNCHER filter on Main lets the package's launch intent resolve to that
        // activity.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, launcher);
        HomeActivity activity = start(GRID
                + tile(1, 1, "Notes", 1, "<application><label>Notes</label></application>")
                + tile(2, 1, "Missing", 1, "<application><label>Missing</label></application>"));

        tileView(activity, "Notes").performClick();
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());

        // No installed app is labelled Missing, so nothing starts and the launch-error toast
        // shows.
        tileView(activity, "Missing").performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.error_launching_application), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blockedForegroundPackageBringsHomeBack() throws Exception {
        HomeActivity activity = start(GRID + "<blockedPackage>com.example.games</blockedPackage>");
        // Launches from start are cleared so that the only started activity left to read is the
        // one the blocked app causes.
        shadowOf(activity).clearNextStartedActivities();
        // A MOVE_TO_FOREGROUND usage event for the blocked package is recorded now. One second of
        // looper time is enough for the activity to notice it, restart HOME and toast
        // not-authorized.
        shadowOf(activity.getSystemService(UsageStatsManager.class))
                .addEvent("com.example.games", System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertEquals(activity.getString(R.string.application_not_authorized), ShadowToast.getTextOfLatestToast());
    }

    /** Back, then the code typed and Enter in ExitCodeEntryActivity; returns that activity. */
    private ExitCodeEntryActivity enter(HomeActivity activity, String code) {
        // Back starts ExitCodeEntryActivity when an exit code is set. That started intent is
        // reused to build the entry screen.
        activity.onBackPressed();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ExitCodeEntryActivity entry = Robolectric.buildActivity(ExitCodeEntryActivity.class, intent).setup().get();
        ((EditText) entry.findViewById(R.id.editText)).setText(code);
        // This screen is driven by a key-down Enter, unlike UnlockCodeEntryActivity, which acts on
        // key-up.
        entry.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();
        return entry;
    }

    @Test
    public void exitCodeLeavesTheLauncher() throws Exception {
        HomeActivity activity = start(GRID + "<exitCode>1234</exitCode>");
        shadowOf(activity).clearNextStartedActivities();
        // The configured code 1234 must finish HomeActivity and start a HOME intent so that the
        // user leaves the launcher.
        enter(activity, "1234");

        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void wrongCodeToastsAndStays() throws Exception {
        HomeActivity activity = start(GRID + "<exitCode>1234</exitCode>");
        shadowOf(activity).clearNextStartedActivities();
        // The reversed code 4321 is refused: it toasts incorrect-code and HomeActivity keeps
        // running.
        ExitCodeEntryActivity entry = enter(activity, "4321");

        assertEquals(entry.getString(R.string.incorrect_code), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    /** The dynamic code of ten seconds ago: its time, ciphered with the day's GMT date. */
    public static String dynamicCode() {
        // The day uses GMT in ddMMyy form, but the time uses the default zone in HHmmss form,
        // taken ten seconds in the past. VernamCipher.encrypt gets the time bytes first and the
        // date bytes second. The resulting bytes become a String in the default charset.
        SimpleDateFormat day = new SimpleDateFormat("ddMMyy", Locale.getDefault());
        day.setTimeZone(TimeZone.getTimeZone("GMT"));
        String time = new SimpleDateFormat("HHmmss", Locale.getDefault()).format(new Date(System.currentTimeMillis() - 10000));
        return new String(VernamCipher.encrypt(time.getBytes(), day.format(new Date()).getBytes()));
    }

    @Test
    public void dynamicCodeOfTheLastFiveMinutesLeaves() throws Exception {
        HomeActivity activity = start(GRID + "<exitCode>1234</exitCode>");
        shadowOf(activity).clearNextStartedActivities();
        // The dynamic code is accepted in place of the configured exitCode 1234.
        enter(activity, dynamicCode());

        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWithoutExitCodeDoesNothing() throws Exception {
        // Without an exitCode element, back starts nothing and HomeActivity stays.
        HomeActivity activity = start(GRID);
        shadowOf(activity).clearNextStartedActivities();
        activity.onBackPressed();

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    // Against the WS_OutDoor stand-in: licence check, locked view, sync, push, system events.

    static final String CHECK_ONCE = "<checkLicenceTimeInterval>0</checkLicenceTimeInterval><failTimeInterval>5</failTimeInterval>";

    private HomeActivity startSignedIn(String device, String elements) throws Exception {
        // Points the app at Host's server and stores the registration id the server sees for this
        // device. CHECK_ONCE adds a licence interval of 0 and a fail interval of 5.
        Preferences.setServerMiverel(Host.server());
        Preferences.setRegistrationId(device);
        return start(GRID + CHECK_ONCE + elements);
    }

    @Test
    public void licenceRefusalsLockTheApp() throws Exception {
        HomeActivity activity = startSignedIn("demo", "");
        assertNotNull(activity.findViewById(R.id.viewpager));
        // Device demo is refused its licence: after the queued services run the app is locked, and
        // the locked view with btn_login replaces the pager.
        Host.runServices();

        assertTrue(Preferences.isAppLocked());
        assertNotNull(activity.findViewById(R.id.btn_login));

        // Unlocking by hand and checking again locks the app once more, so each check repeats the
        // refusal.
        Preferences.setAppLocked(activity, false);
        activity.checkLicense();
        Host.runServices();
        assertTrue(Preferences.isAppLocked());
    }

    @Test
    public void unreachableServerRetriesAfterTheFailInterval() throws Exception {
        // Port 1 on localhost refuses the connection, so the check fails without locking the app.
        Preferences.setServerMiverel("localhost:1");
        start(GRID + CHECK_ONCE);
        Host.runServices();
        assertFalse(Preferences.isAppLocked());

        // After the 5-second fail interval, a service is started again for the retry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void signInFromTheLockedViewDownloadsAndUnlocksUntilTheNextCheck() throws Exception {
        HomeActivity activity = startSignedIn("nobody", "");
        Host.runServices();
        // launcher.xml is deleted so that the download after sign-in can be seen.
        new File(activity.getFilesDir(), "launcher.xml").delete();

        // From the locked view, the exit button opens ExitCodeEntryActivity.
        activity.findViewById(R.id.btn_exit).performClick();
        assertEquals(ExitCodeEntryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.btn_login).performClick();
        Host.signIn(activity, "demo");
        // Two service runs are needed after signing in as demo: they download launcher.xml and
        // unlock the app, and the pager then shows a Calculator tile.
        Host.runService();
        Host.runService();

        assertTrue(new File(activity.getFilesDir(), "launcher.xml").exists());
        assertFalse(Preferences.isAppLocked());
        assertNotNull(find(activity.findViewById(R.id.viewpager), "Calculator"));
        // Running the services again repeats the licence check, which locks the app again.
        Host.runServices();
        assertTrue(Preferences.isAppLocked());
    }

    @Test
    public void syncSendsVersionTokenAndAppList() throws Exception {
        Preferences.setLicense("MA-sync");
        Preferences.setToken("token-1");
        startSignedIn("sync", "");
        // Thirty seconds of looper time lets the sync start before the services run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Host.runServices();

        // The server writes each call's request into a file under the licence folder or the device
        // folder. The checks show the version 3.4.0, the token and the installed labels, which
        // include the launcher's own label.
        assertTrue(read("MA-sync/APPS_SetVersion.txt").contains("sVersion=3.4.0"));
        assertTrue(read("MA-sync/DEVICE_SetToken4App.txt").contains("sToken=token-1"));
        assertTrue(read("sync/LAUNCHER_SetAppliAll.txt").contains("sAppliAll=eSafeMe Launcher"));
    }

    private static String read(String file) throws Exception {
        // Reads, as UTF-8, a file the server wrote under Host.data.
        return new String(Files.readAllBytes(Host.data.resolve(file)), StandardCharsets.UTF_8);
    }

    @Test
    public void pushedTokenAndSynchroReachTheServer() throws Exception {
        Preferences.setLicense("MA-push");
        HomeActivity activity = startSignedIn("demo", "");
        Host.runServices();
        Preferences.setAppLocked(activity, false);
        FCMService fcm = Robolectric.buildService(FCMService.class).create().get();

        // A new push token must reach the server through DEVICE_SetToken4App for this licence.
        fcm.onNewToken("token-2");
        Host.runServices();
        assertTrue(read("MA-push/DEVICE_SetToken4App.txt").contains("sToken=token-2"));

        new File(activity.getFilesDir(), "launcher.xml").delete();
        Bundle message = new Bundle();
        // A push with the secondary message SYNCHRO downloads launcher.xml again in two service
        // runs and rebuilds the pager.
        message.putString("WX_PROP_MESSAGESECONDAIRE", "SYNCHRO");
        fcm.onMessageReceived(new RemoteMessage(message));
        Host.runService();
        Host.runService();
        assertTrue(new File(activity.getFilesDir(), "launcher.xml").exists());
        assertNotNull(find(activity.findViewById(R.id.viewpager), "Calculator"));
    }

    @Test
    public void systemEventsBecomeLauncherBroadcasts() throws Exception {
        HomeActivity activity = start(GRID);
        Host.runServices();
        // The keyguard is reported as locked before the system events are sent.
        shadowOf(activity.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);

        // Screen off maps to LOCK_SCREEN and screen on to UNLOCK_SCREEN. A SIM state of LOCKED
        // maps to UNLOCK_SCREEN and READY maps to LOCK_SCREEN.
        assertEquals("com.miverel.esafeme.launcher.LOCK_SCREEN", sent(activity, new Intent(Intent.ACTION_SCREEN_OFF)));
        assertEquals("com.miverel.esafeme.launcher.UNLOCK_SCREEN", sent(activity, new Intent(Intent.ACTION_SCREEN_ON)));
        assertEquals("com.miverel.esafeme.launcher.UNLOCK_SCREEN",
                sent(activity, new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", "LOCKED")));
        assertEquals("com.miverel.esafeme.launcher.LOCK_SCREEN",
                sent(activity, new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", "READY")));

        // An installed package makes the activity start a service.
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.notes")));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // Destroying the activity must send STOP as the last broadcast. controller is cleared so
        // destroy() does not run it twice.
        controller.destroy();
        controller = null;
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("com.miverel.esafeme.launcher.STOP", broadcasts.get(broadcasts.size() - 1).getAction());
    }

    /** Sends a system broadcast; returns the action of the last broadcast sent after it. */
    private static String sent(HomeActivity activity, Intent intent) {
        activity.sendBroadcast(intent);
        // Idling delivers the broadcast to the registered receivers before the last sent broadcast
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        return broadcasts.get(broadcasts.size() - 1).getAction();
    }

    @Test
    public void permissionPromptsOpenTheirSettings() throws Exception {
        HomeActivity activity = start(GRID);
        // The first prompt asks for the accessibility service, and its positive button opens
        // accessibility settings for a result.
        AlertDialog accessibility = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.enable_accessibility_service), shadowOf(accessibility).getTitle().toString());
        accessibility.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // Enabling the accessibility service in secure settings and setting the usage-stats app-op
        // to ignored makes the next resume ask for usage stats instead.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                activity.getPackageName() + "/" + MainAccessService.class.getName());
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                activity.getApplicationInfo().uid, activity.getPackageName(), AppOpsManager.MODE_IGNORED);
        controller.pause().resume();
        AlertDialog usage = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.allow_usage_stats), shadowOf(usage).getTitle().toString());
        // Cancelling the usage prompt brings up a new dialog that is showing. Its positive button
        // opens the usage access settings for a result.
        usage.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != usage && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }
}
