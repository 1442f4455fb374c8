/*
 * Home screen activity that only continues if the companion package is installed at version 33 or
 * above and licenses.xml grants the Launcher flag; any failed check opens the uninstall prompt and
 * finishes. It then shows one of two screens. If launcher.xml parses, and the app is not a system
 * package displaced as home, it builds a paged tile menu: sortTiles orders the tiles column by
 * column and buildMenu cuts them into one fragment per column. Otherwise it shows a lock screen
 * that holds the home key. Broadcast receivers tie it to outside events, and onDestroy releases
 * whatever onCreate set up.
 */
package com.miverel.esafeme.launcher;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.miverel.esafeme.launcher.view.adapter.MyPagerAdapter;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParserException;

public class HomeActivity extends FragmentActivity {

    private final static String TAG = HomeActivity.class.getSimpleName();

    /**
     * Parsed launcher.xml; null when the file is missing or cannot be parsed, which sends onCreate
     * into the lock screen branch.
     */
    private Parameters mParameters = null;
    /**
     * Tiles in column-major grid order, with null in empty cells; filled by buildMenu.
     */
    private ArrayList<Parameters.Tile> mSortedTiles = null;
    private MyPagerAdapter mPagerAdapter;

    /**
     * Each receiver field stays null unless onCreate registered it, which is how onDestroy knows
     * what to unregister.
     */
    private ExitReceiver exitReceiver = null;
    private UnlockReceiver unlockReceiver = null;
    private LicensesReceiver mLicensesReceiver = null;
    private ParametersReceiver mParametersReceiver = null;
    /**
     * Created only in the lock screen branch; onDestroy unlocks and clears it.
     */
    private HomeKeyLocker mHomeKeyLocker = null;

    /* ********************************************************************************************************
     *                                                                                                        *
     *                                                   LIFECYCLE                                            *
     *                                                                                                        *
     ******************************************************************************************************** */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check if esafemepro is installed
        PackageInfo pInfo;
        int versionCode;
        try {
            pInfo = this.getPackageManager().getPackageInfo("com.miverel.esafemepro", 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Esafemepro not installed
            Toast.makeText(this, getResources().getString(R.string.esafemepro_not_installed), Toast.LENGTH_LONG).show();
            // Each failed check shows a toast, opens the system uninstall prompt for this package
            // and finishes; the return stops the rest of onCreate from running on a finishing
            // activity.
            deletePackage("package:com.miverel.esafeme.launcher");
            finish();
            return;
        }

        // Check if esafemepro has a compatible version
        if (versionCode < 33) {
            Toast.makeText(this, getResources().getString(R.string.esafemepro_not_compatible), Toast.LENGTH_LONG).show();
            deletePackage("package:com.miverel.esafeme.launcher");
            finish();
            return;
        }

        // Check if license is avaiable
        Licenses licenses = new Licenses(this);
        // read() loads the private copy of licenses.xml that LauncherActivity stores, and must
        // succeed before getLauncher, which needs a parsed root element.
        if (!licenses.read()) {
            Toast.makeText(this, getResources().getString(R.string.license_not_available), Toast.LENGTH_LONG).show();
            deletePackage("package:com.miverel.esafeme.launcher");
            finish();
            return;
        }

        // Check if launcher is avaiable
        if (!licenses.getLauncher()) {
            Toast.makeText(this, getResources().getString(R.string.license_not_available), Toast.LENGTH_LONG).show();
            deletePackage("package:com.miverel.esafeme.launcher");
            finish();
            return;
        }

        // Set the parameters file uri
        Uri paramUri = null;
        try {
            paramUri = Uri.fromFile(new File(getFilesDir(), "launcher.xml"));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // Recover the parameters file
        mParameters = this.getParameters(paramUri);

        // Recover own package info
        PackageInfo packageInfo = null;
        try {
            // Own package info is needed for the system-flag test below.
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The menu is shown only when parameters exist and it is not the case that the app is a
        // system package while another package is the default home. Example: a system install
        // whose default home is some other launcher gets the lock screen even with valid
        // parameters; a missing launcher.xml always gets the lock screen.
        if (!(isSystemPackage(packageInfo) && !nameOfHomeApp(this).equals(getPackageName())) && mParameters != null) {      // Not lock screen
            exitReceiver = new ExitReceiver();
            // EXIT is registered only in the menu branch and UNLOCK only in the lock branch;
            // RECEIVER_NOT_EXPORTED restricts both to broadcasts from this app.
            ContextCompat.registerReceiver(this, exitReceiver, new IntentFilter("com.miverel.esafeme.launcher.EXIT"), ContextCompat.RECEIVER_NOT_EXPORTED);

            // Register licenses updated broadcast receiver
            mLicensesReceiver = new LicensesReceiver();
            registerReceiver(mLicensesReceiver, new IntentFilter("com.miverel.esafemepro.LICENSES_UPDATED"));

            // Register parameters updated broadcast receiver
            mParametersReceiver = new ParametersReceiver();
            registerReceiver(mParametersReceiver, new IntentFilter("com.miverel.esafemepro.LAUNCHER_PARAMETERS_UPDATED"));

            // Set full screen mode
            if (mParameters.getFullScreen()) {
                // requestWindowFeature must run before setContentView, which is why full-screen
                // setup comes before the layout is set below.
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            // If command bar not forbidden
            if (!mParameters.getStatusBarExpand()) {
                // In the menu branch the service starts only when status-bar expansion is not
                // allowed; the lock branch starts it unconditionally.
                startService(new Intent(this, StatusBarService.class));
            }

            // Build menu
            super.setContentView(R.layout.viewpager);
            // buildMenu looks up R.id.viewpager, so the viewpager layout must be set first.
            this.buildMenu();
        }
        else {    // Lock screen
            super.setContentView(R.layout.activity_lock);

            unlockReceiver = new UnlockReceiver();
            ContextCompat.registerReceiver(this, unlockReceiver, new IntentFilter("com.miverel.esafeme.launcher.UNLOCK"), ContextCompat.RECEIVER_NOT_EXPORTED);

            // Register licenses updated broadcast receiver
            mLicensesReceiver = new LicensesReceiver();
            registerReceiver(mLicensesReceiver, new IntentFilter("com.miverel.esafemepro.LICENSES_UPDATED"));

            // Register parameters updated broadcast receiver
            mParametersReceiver = new ParametersReceiver();
            registerReceiver(mParametersReceiver, new IntentFilter("com.miverel.esafemepro.LAUNCHER_PARAMETERS_UPDATED"));

            // Lock home key
            mHomeKeyLocker = new HomeKeyLocker();
            // The home key stays held for the lifetime of the lock screen and is released in
            // onDestroy.
            mHomeKeyLocker.lock(this);

            // Set listener for unlock button
            ImageButton unlockButton = findViewById(R.id.imageButtonUnlock);
            if (unlockButton != null)
                unlockButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(HomeActivity.this, UnlockCodeEntryActivity.class);
                        // The code entry screen is launched in a new task; this activity is not
                        // finished here.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        HomeActivity.this.startActivity(i);
                    }
                });

            startService(new Intent(this, StatusBarService.class));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cleanup mirrors onCreate: each resource is released only if its field was set, so an
        // activity that finished after a failed check has nothing to unregister.
        if (mHomeKeyLocker != null) {
            mHomeKeyLocker.unlock();
            mHomeKeyLocker = null;
        }

        // Runs in every case, even when onCreate never started the service; stopping a service
        // that is not running has no effect.
        stopService(new Intent(this, StatusBarService.class));

        if (unlockReceiver != null)
            unregisterReceiver(unlockReceiver);

        if (exitReceiver != null)
            unregisterReceiver(exitReceiver);

        // Unregister licenses updated broadcast receiver
        if (mLicensesReceiver != null)
            unregisterReceiver(mLicensesReceiver);

        // Unregister parameters updated broadcast receiver
        if (mParametersReceiver != null)
            unregisterReceiver(mParametersReceiver);
    }

    /* ********************************************************************************************************
     *                                                                                                        *
     *                                             PARAMETERS FILE HANDLING                                   *
     *                                                                                                        *
     ******************************************************************************************************** */
    private Parameters readParameters(final Uri fileUri) throws XmlPullParserException, IOException, FileNotFoundException, SecurityException {
        // Opens the URI through the content resolver and parses it with ParametersXmlParser; the
        // finally block closes the stream even when parsing throws, and exceptions pass up to
        // getParameters.
        InputStream is = null;
        final ParametersXmlParser parametersXmlParser = new ParametersXmlParser();

        try {
            is = getContentResolver().openInputStream(fileUri);
            return parametersXmlParser.parse(is);
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    /* ********************************************************************************************************
     *                                                                                                        *
     *                                                 UTILS                                                  *
     *                                                                                                        *
     ******************************************************************************************************** */

    private String nameOfHomeApp(Context context) {
        // Returns the package of the activity that resolves the default MAIN/HOME intent; any
        // exception, such as a null resolve result, is swallowed and the initial value is
        // returned.
        String packageName = "";
        try {
            Intent mIntent = new Intent("android.intent.action.MAIN");
            mIntent.addCategory("android.intent.category.HOME");
            ResolveInfo mInfo = context.getPackageManager().resolveActivity(mIntent, PackageManager.MATCH_DEFAULT_ONLY);
            packageName = mInfo.activityInfo.packageName;
        } catch (Exception e) {

        }
        return packageName;
    }

    private boolean isSystemPackage(PackageInfo pkgInfo) {
        // Tests the FLAG_SYSTEM bit, which is set for apps installed in the system image.
        return (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ? true : false;
    }

    /**
     * Builds a list of screenrows*nbcolumns cells in column-major order: the tile at 1-based (row
     * i, column j) lands at index (j-1)*screenrows + (i-1). Example: with 3 rows and 2 columns, a
     * tile at row 2, column 2 goes to index 4.
     */
    private ArrayList<Parameters.Tile> sortTiles(final ArrayList<Parameters.Tile> tiles, final int screenrows, final int nbcolumns) {
        final ArrayList<Parameters.Tile> sortedTiles = new ArrayList<Parameters.Tile>();

        for (int j = 1; j <= nbcolumns; j++)
            for (int i = 1; i <= screenrows; i++) {
                Parameters.Tile newTile = null;
                for (int k = 0; k < tiles.size(); k++) {
                    try {
                        final Parameters.Tile tile = tiles.get(k);
                        // Row and column are 1-based; the first matching tile wins, so later
                        // duplicates for the same cell are ignored.
                        if ((i == tile.getRow()) && (j == tile.getColumn())) {
                            newTile = tile;
                            break;
                        }
                    }
                    catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                        return null;
                    }
                }
                // null is added for an empty cell so the list keeps its full size, which keeps
                // buildMenu's index arithmetic valid.
                sortedTiles.add(newTile);
            }

        return sortedTiles;
    }

    private void buildMenu() {
        // Init of the PagerAdapter
        if ((mParameters.getRowsNumber() != 0) && (mParameters.getColumnsNumber() != 0) && (mParameters.getRowsNumberDisplayed() != 0) && (mParameters.getColumnsNumberDisplayed() != 0)) {

        }

        this.mSortedTiles = sortTiles(mParameters.getTiles(), mParameters.getRowsNumber(), mParameters.getColumnsNumber());

        List<Fragment> fragments = new Vector<Fragment>();
        // One fragment per grid column: fragment nbFrag takes indices rowsNumber*nbFrag through
        // rowsNumber*nbFrag+rowsNumber-1, which sortTiles filled with column nbFrag+1. Example:
        // with 3 rows, fragment 1 gets indices 3, 4 and 5.
        for (int nbFrag = 0; nbFrag < mParameters.getColumnsNumber(); nbFrag++) {
            ArrayList<Parameters.Tile> columTiles =  new ArrayList<Parameters.Tile>();

            // Add tile from tileSize to build few fragment
            for (int nTile = 0; nTile < mParameters.getRowsNumber(); nTile++) {
                columTiles.add(mSortedTiles.get(mParameters.getRowsNumber() * nbFrag + nTile));
            }

            Fragment f = PageFragment.newInstance(mParameters.getBackground(), columTiles);
            fragments.add(f);
        }

        this.mPagerAdapter = new MyPagerAdapter(super.getSupportFragmentManager(), fragments);
        this.mPagerAdapter.setPageWidth(mParameters.getColumnsNumberDisplayed());

        ViewPager pager = super.findViewById(R.id.viewpager);
        pager.setAdapter(this.mPagerAdapter);
    }

    private Parameters getParameters(final Uri uri){
        // Wraps readParameters, logs each checked failure and returns null; onCreate treats null
        // as the cue to show the lock screen.
        Parameters parameters = null;
        try
        {
            parameters = readParameters(uri);
        }
        catch (final FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (final XmlPullParserException e)
        {
            e.printStackTrace();
        }
        catch (final IOException e)
        {
            e.printStackTrace();
        }
        catch (final SecurityException e)
        {
            e.printStackTrace();
        }

        return parameters;
    }

    /* ********************************************************************************************************
     *                                                                                                        *
     *                                                  BACK                                                  *
     *                                                                                                        *
     ******************************************************************************************************** */
    @Override
    public void onBackPressed() {
        // Do nothing
    }

    /* ********************************************************************************************************
     *                                                                                                        *
     *                                               UNLOCK RECEIVER                                          *
     *                                                                                                        *
     ******************************************************************************************************** */
    private class UnlockReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The activity finishes first. Both components are then disabled with DONT_KILL_APP so
            // the process survives, and the HOME intent sent next can no longer resolve to
            // HomeActivity.
            if (intent.getAction().equals("com.miverel.esafeme.launcher.UNLOCK")) {
                HomeActivity.this.finish();

                PackageManager packageManager = getPackageManager();

                // Disable HomeActivity
                ComponentName selfName = new ComponentName(context, HomeActivity.class);
                packageManager.setComponentEnabledSetting(selfName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

                // Disable AssistActivity
                selfName = new ComponentName(context, AssistActivity.class);
                packageManager.setComponentEnabledSetting(selfName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

                // Go home
                Intent goHome = new Intent(Intent.ACTION_MAIN);
                goHome.addCategory(Intent.CATEGORY_HOME);
                goHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                HomeActivity.this.startActivity(goHome);
            }
        }
    }

    /* ********************************************************************************************************
     *                                                                                                        *
     *                                               EXIT RECEIVER                                            *
     *                                                                                                        *
     ******************************************************************************************************** */
    private class ExitReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Same sequence as UnlockReceiver, triggered by the EXIT action that only the menu
            // branch registers.
            if (intent.getAction().equals("com.miverel.esafeme.launcher.EXIT")) {
                HomeActivity.this.finish();

                PackageManager packageManager = getPackageManager();

                // Disable HomeActivity
                ComponentName selfName = new ComponentName(context, HomeActivity.class);
                packageManager.setComponentEnabledSetting(selfName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

                // Disable AssistActivity
                selfName = new ComponentName(context, AssistActivity.class);
                packageManager.setComponentEnabledSetting(selfName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

                // Go home
                Intent goHome = new Intent(Intent.ACTION_MAIN);
                goHome.addCategory(Intent.CATEGORY_HOME);
                goHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                HomeActivity.this.startActivity(goHome);
            }
        }
    }

    /* ********************************************************************************************************
     *                                                                                                        *
     *                                          LICENSES RECEIVER                                             *
     *                                                                                                        *
     ******************************************************************************************************** */
    private class LicensesReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A licence update restarts the whole setup: LauncherActivity fetches licenses.xml and
            // launcher.xml again and re-enables the home components.
            if (intent.getAction().equals("com.miverel.esafemepro.LICENSES_UPDATED")) {
                HomeActivity.this.finish();

                Intent launcher = new Intent(context, LauncherActivity.class);
                launcher.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launcher);
            }
        }
    }

    /* ********************************************************************************************************
     *                                                                                                        *
     *                                          PARAMETERS RECEIVER                                           *
     *                                                                                                        *
     ******************************************************************************************************** */
    private class ParametersReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A parameter update also restarts setup through LauncherActivity, so the new
            // launcher.xml is copied and the menu is rebuilt when the home screen is recreated.
            if (intent.getAction().equals("com.miverel.esafemepro.LAUNCHER_PARAMETERS_UPDATED")) {
                HomeActivity.this.finish();

                Intent launcher = new Intent(context, LauncherActivity.class);
                launcher.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launcher);
            }
        }
    }

    /**
     * Launch uninstall activity if exist
     * @param pkg Package name to uninstall
     * @return true if function succeed
     */
    private boolean deletePackage(String pkg) {

        // Expects a "package:" URI string and opens the system uninstall prompt; it returns false
        // only when no activity handles ACTION_DELETE, and callers finish regardless.
        boolean ret = true;

        try{
            startActivity(new Intent(android.content.Intent.ACTION_DELETE, android.net.Uri.parse(pkg)));
        }
        catch (ActivityNotFoundException e) {
            e.printStackTrace();
            ret = false;
        }

        return ret;
    }
}
