/*
 * Robolectric tests of the launcher's entry checks and its helpers. They cover LauncherActivity
 * and HomeActivity refusing to run without a compatible companion package or a licence file, the
 * unlock code entry, the XML parameter parser and page arguments surviving a Parcel. They also
 * cover the launch error for an unknown tile app, licence reading, and the PersistentData and
 * VernamCipher round trips. Every refusal is checked through one helper that expects a toast, an
 * uninstall request for the launcher's own package and a finishing activity.
 */
package com.miverel.esafeme.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.miverel.esafeme.launcher.activity.HomeActivityTest;
import com.miverel.esafeme.launcher.model.Intention;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OlderVersionTest {

    /**
     * The Robolectric application used by every helper and test below, for packages, files,
     * strings and broadcasts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Plays the other app's part: installs com.miverel.esafemepro at that version. */
    private void installEsafemepro(int versionCode) {
        // Only the package name and versionCode are set, so any other field a check reads keeps
        // its default.
        PackageInfo esafemepro = new PackageInfo();
        esafemepro.packageName = "com.miverel.esafemepro";
        esafemepro.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(esafemepro);
    }

    /** The screen toasted the message, asked to uninstall the launcher and finished. */
    private void assertRefused(Activity activity, int message) {
        // Only the latest toast is compared, so an earlier toast in the same test would not fail
        // this check.
        assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast());
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        // The uninstall target is the launcher's own package, given as a package: URI with
        // ACTION_DELETE.
        assertEquals("package:com.miverel.esafeme.launcher", uninstall.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launcherWithoutEsafemeproRefuses() {
        // With no companion package installed, create() alone is enough for the launcher to
        // refuse.
        assertRefused(Robolectric.buildActivity(LauncherActivity.class).create().get(), R.string.esafemepro_not_installed);
    }

    @Test
    public void launcherWithAnOldEsafemeproRefuses() {
        // Version code 32 is refused as not compatible, while 33 passes this step in the tests
        // below, so the limit lies between them.
        installEsafemepro(32);
        assertRefused(Robolectric.buildActivity(LauncherActivity.class).create().get(), R.string.esafemepro_not_compatible);
    }

    @Test
    public void launcherRefusedItsLicenceFileRefuses() {
        installEsafemepro(33);
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).create().get();
        // Once the version is accepted, the launcher asks for the licence file with
        // startActivityForResult on the companion's FileProviderActivity, naming licenses.xml in
        // the filename extra.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.miverel.esafemepro.activities.FileProviderActivity", request.getComponent().getClassName());
        assertEquals("licenses.xml", request.getStringExtra("filename"));

        // A RESULT_CANCELED answer with no data stands for the companion not handing over the
        // file, which must end in the licence refusal.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertRefused(activity, R.string.license_not_available);
    }

    @Test
    public void homeWithoutLicensesRefuses() {
        installEsafemepro(33);
        // HomeActivity refuses here because this test wrote no licenses.xml into the files
        // directory.
        assertRefused(Robolectric.buildActivity(HomeActivity.class).create().get(), R.string.license_not_available);
    }

    @Test
    public void unlockCodeEntryUnlocksOnlyWithTheDynamicCode() {
        // A wrong code and then the current dynamic code each go through a fresh entry screen, and
        // each screen must finish whatever the code. The checks after the loop show that only the
        // wrong code toasted and that the last broadcast is UNLOCK.
        for (String code : new String[] {"000000", HomeActivityTest.dynamicCode()}) {
            UnlockCodeEntryActivity entry = Robolectric.buildActivity(UnlockCodeEntryActivity.class).setup().get();
            ((EditText) entry.findViewById(R.id.editText)).setText(code);
            // The event is an ACTION_UP Enter, which is the only key event the screen acts on.
            entry.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
            // Idling the main looper lets the toast and the broadcast be recorded before the
            // checks.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(entry.isFinishing());
        }
        assertEquals(app.getString(R.string.incorrect_code), ShadowToast.getTextOfLatestToast());
        // A count of exactly one toast over both codes shows that the valid code showed none.
        assertEquals(1, ShadowToast.shownToastCount());
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals("com.miverel.esafeme.launcher.UNLOCK", broadcasts.get(broadcasts.size() - 1).getAction());
    }

    @Test
    public void parametersXmlParserReadsTheGridAndTiles() throws Exception {
        // The input puts an unknown nested element between known ones, so the parser must skip it.
        // The tile's application also has no activity element.
        Parameters parameters = new ParametersXmlParser().parse(new ByteArrayInputStream(("<xmlLAUNCHER>"
                + "<background>#FF000000</background><fullScreen>1</fullScreen><rowsNumber>3</rowsNumber>"
                + "<columnsNumber>2</columnsNumber><rowsNumberDisplayed>3</rowsNumberDisplayed><unknown><a>1</a></unknown>"
                + "<columnsNumberDisplayed>1</columnsNumberDisplayed><tile><row>1</row><column>2</column><title>Call</title>"
                + "<intention><action>android.intent.action.CALL</action><data>112</data></intention>"
                + "<application><label>Notes</label><package>com.example.notes</package></application></tile>"
                + "</xmlLAUNCHER>").getBytes(StandardCharsets.UTF_8)));

        assertEquals("#FF000000", parameters.getBackground());
        assertTrue(parameters.getFullScreen());
        // statusBarExpand is true although the XML never sets it, so true is what the parser gives
        // when the element is absent.
        assertTrue(parameters.getStatusBarExpand());
        assertEquals(3, parameters.getRowsNumber());
        assertEquals(2, parameters.getColumnsNumber());
        // columnsNumberDisplayed comes after the unknown element and is still read, showing that
        // parsing goes on past it.
        assertEquals(1, parameters.getColumnsNumberDisplayed());
        assertEquals(1, parameters.getTiles().size());
        Parameters.Tile tile = parameters.getTiles().get(0);
        assertEquals(2, tile.getColumn());
        assertEquals("Call", tile.getTitle());
        assertEquals("112", tile.getIntention().getData());
        assertEquals("com.example.notes", tile.getApplication().getPackage());
        // A missing activity element gives null, not an empty string.
        assertNull(tile.getApplication().getActivity());
    }

    @Test
    public void pageArgumentsReadBackFromAParcelGiveTheSameTiles() {
        ArrayList<Parameters.Tile> tiles = new ArrayList<>();
        tiles.add(new Parameters.Tile(2, 1, "Call", "#FF000000", null, new Intention("android.intent.action.CALL", "112"), null, "call.png"));
        tiles.add(new Parameters.Tile(1, 1, "Notes", null, null, null, new com.miverel.esafeme.launcher.model.Application("Notes", null, null, null, "memo"), null));
        Parcel parcel = Parcel.obtain();
        // Writing the arguments Bundle into a Parcel and reading it back from position 0 forces
        // the tiles through their Parcelable code. The test's class loader is needed for the tile
        // class to resolve.
        parcel.writeBundle(PageFragment.newInstance("#FFFFFFFF", tiles).getArguments());
        parcel.setDataPosition(0);
        Bundle arguments = parcel.readBundle(getClass().getClassLoader());
        parcel.recycle();

        ArrayList<Parameters.Tile> read = arguments.getParcelableArrayList("Tiles");
        assertEquals(2, read.size());
        assertEquals(2, read.get(0).getRow());
        assertEquals("Call", read.get(0).getTitle());
        assertEquals("112", read.get(0).getIntention().getData());
        // Null parts must stay null after the round trip: the first tile has no application and
        // the second has no intention.
        assertNull(read.get(0).getApplication());
        assertEquals("call.png", read.get(0).getImage());
        assertNull(read.get(1).getIntention());
        assertEquals("memo", read.get(1).getApplication().getData());
    }

    @Test
    public void pageTileWithAnUnknownLabelAndAnActivityToasts() {
        ArrayList<Parameters.Tile> tiles = new ArrayList<>();
        // The tile names a label with no package plus an activity name, and no installed app has
        // that label, so the launch must fail.
        tiles.add(new Parameters.Tile(1, 1, "Notes", null, null, null,
                new com.miverel.esafeme.launcher.model.Application("Notes", null, "com.example.notes.Main", null, null), null));
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the page synchronously, so its views exist before the click.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, PageFragment.newInstance(null, tiles)).commitNow();

        ((View) HomeActivityTest.find(activity.getWindow().getDecorView(), "Notes").getParent()).performClick();
        // Nothing starts; the launch-error toast is the only result.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(app.getString(R.string.error_launching_application), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void licensesReadTheLauncherFlag() throws Exception {
        // read() returns false while no licenses.xml exists.
        assertFalse(new Licenses(app).read());
        // Mode 0 is MODE_PRIVATE.
        try (FileOutputStream out = app.openFileOutput("licenses.xml", 0)) {
            out.write("<Licenses><Launcher>0</Launcher><Forms>1</Forms></Licenses>".getBytes(StandardCharsets.UTF_8));
        }
        Licenses licenses = new Licenses(app);
        assertTrue(licenses.read());
        // Launcher 0 reads as false and Forms 1 as true.
        assertFalse(licenses.getLauncher());
        assertTrue(licenses.getForms());
    }

    @Test
    public void persistentDataStoresEachType() {
        PersistentData data = new PersistentData(app);
        // Each setter returns true on success. All five values go into the same file "f" under
        // different keys.
        assertTrue(data.setValueString("f", "s", "text"));
        assertTrue(data.setValueBoolean("f", "b", true));
        assertTrue(data.setValueInt("f", "i", 7));
        assertTrue(data.setValueFloat("f", "x", 1.5f));
        // 1L << 40 is 1099511627776, beyond int range, so it only survives if the value is kept as
        // a long.
        assertTrue(data.setValueLong("f", "l", 1L << 40));

        // A new instance reads what the first one wrote, so the values are persisted and not held
        // in the object.
        PersistentData again = new PersistentData(app);
        assertEquals("text", again.getValueString("f", "s", ""));
        assertTrue(again.getValueBoolean("f", "b", false));
        assertEquals(7, again.getValueInt("f", "i", 0));
        assertEquals(1.5f, again.getValueFloat("f", "x", 0f), 0f);
        assertEquals(1L << 40, again.getValueLong("f", "l", 0L));
        // With a null context the setter returns false instead of throwing.
        assertFalse(new PersistentData(null).setValueInt("f", "i", 1));
    }

    @Test
    public void vernamCipherDecryptsWhatItEncrypts() {
        byte[] message = "20261217".getBytes();
        // The 4-byte key is shorter than the 8-byte message, so the round trip must hold with that
        // length difference.
        byte[] cipher = VernamCipher.encrypt("4711".getBytes(), message);
        // Comparing as strings confirms that encryption changed the bytes.
        assertFalse(new String(message).equals(new String(cipher)));
        assertArrayEquals(message, VernamCipher.decrypt("4711".getBytes(), cipher));
    }
}
