/*
 * Setup flow that pulls configuration from the companion package and arms the home screen.
 * onCreate checks that the companion is installed at version 33 or above, then asks its
 * FileProviderActivity for licenses.xml. onActivityResult copies each returned URI into private
 * storage and validates the licence. It then requests launcher.xml, re-enables HomeActivity and
 * AssistActivity, and sends a HOME intent. The two request codes keep the chained results apart,
 * and any failed licence step opens the uninstall prompt and finishes.
 */
package com.miverel.esafeme.launcher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class LauncherActivity extends Activity {

    private final static String TAG = LauncherActivity.class.getSimpleName();

    /**
     * Request codes for the two chained startActivityForResult calls; the parameters request is
     * made only after a valid licence result.
     */
    private final int LICENSES_REQUEST_CODE = 1;
    private final int PARAMETERS_REQUEST_CODE = 2;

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

        // Request licenses file
        Intent licensesIntent = new Intent(Intent.ACTION_MAIN);
        // Explicit component in the companion package; the filename extra names the file to
        // return, and the resulting URI comes back through onActivityResult.
        licensesIntent.setComponent(new ComponentName("com.miverel.esafemepro", "com.miverel.esafemepro.activities.FileProviderActivity"));
        licensesIntent.putExtra("filename", "licenses.xml");
        try {
            startActivityForResult(licensesIntent, LICENSES_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            // When the provider activity is missing, the exception is only logged, so no result
            // arrives and the flow stops here.
            e.printStackTrace();
        }
    }

    /**
     * @param returnIntent returnIntent.data contains the uri of the requested file
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        Log.i(TAG, "onActivityResult with requestCode=" + requestCode + " resultCode=" + resultCode);
        if (requestCode == LICENSES_REQUEST_CODE) {
            if (resultCode != RESULT_OK) {
                Toast.makeText(this, getResources().getString(R.string.license_not_available), Toast.LENGTH_LONG).show();
                deletePackage("package:com.miverel.esafeme.launcher");
                finish();
                return;
            }

            // Store the file
            Uri fileUri = returnIntent.getData();

            // Copy the selected file to app directory
            storeLocalFile(fileUri, "licenses.xml");

            // Read the licenses
            Licenses licenses = new Licenses(this);
            // Licenses reads the private copy written just above, so the copy has to happen before
            // this check.
            if (!licenses.read()) {
                Toast.makeText(this, getResources().getString(R.string.license_not_available), Toast.LENGTH_LONG).show();
                deletePackage("package:com.miverel.esafeme.launcher");
                finish();
                return;
            }

            if (licenses.getLauncher()) {
                Log.i(TAG, "License is valid");
                // Request launcher xml file
                Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
                launcherIntent.setComponent(new ComponentName("com.miverel.esafemepro", "com.miverel.esafemepro.activities.FileProviderActivity"));
                launcherIntent.putExtra("filename", "launcher.xml");
                try {
                    startActivityForResult(launcherIntent, PARAMETERS_REQUEST_CODE);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(this, getResources().getString(R.string.license_not_available), Toast.LENGTH_LONG).show();
                deletePackage("package:com.miverel.esafeme.launcher");
                finish();
            }
        } else if (requestCode == PARAMETERS_REQUEST_CODE) {
            // A failed launcher.xml request skips the copy but still re-enables the home
            // components, so HomeActivity uses any launcher.xml stored earlier, or shows its lock
            // screen when none exists.
            if (resultCode == RESULT_OK) {
                // Store the file
                Uri fileUri = returnIntent.getData();

                // Copy the selected file to app directory
                storeLocalFile(fileUri, "launcher.xml");
            }

            // Reactivate home and assist activities
            PackageManager pm = getPackageManager();
            // Re-enabling reverses what the EXIT and UNLOCK receivers in HomeActivity disable.
            ComponentName cn = new ComponentName(this, HomeActivity.class);
            pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

            cn = new ComponentName(this, AssistActivity.class);
            pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

            // If this app is not the default launcher,
            // temporarily enable the fake launcher so the home chooser is shown
            String nameHomeApp = nameOfHomeApp();
            // A failed home lookup also lands in this branch.
            if (!nameHomeApp.equals(getPackageName())) {
                cn = new ComponentName(this, FakeHomeActivity.class);
                pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

                Intent fakeIntent = new Intent(Intent.ACTION_MAIN);
                fakeIntent.addCategory(Intent.CATEGORY_HOME);
                startActivity(fakeIntent);

                // Switched off again right away, so FakeHomeActivity is enabled only for this one
                // HOME request.
                cn = new ComponentName(this, FakeHomeActivity.class);
                pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            } else {
                // HomeActivity is the current launcher
                Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
                launcherIntent.addCategory(Intent.CATEGORY_HOME);
                launcherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(launcherIntent);
            }

            // The activity finishes after either branch, leaving the home screen in front.
            finish();
        }
    }

    /**
     * Save a local xml file
     *
     * @param srcfile  Uri of the source file to be copied
     * @param destfile Name of the destination local file
     * @return true if operation succeed
     */
    private boolean storeLocalFile(final Uri srcfile, final String destfile) {
        // Copies the source in 1 KB chunks into the app's private files directory; MODE_PRIVATE
        // replaces any existing file of that name. Returns false on IOException, a result both
        // callers ignore.
        boolean ret = false;
        FileOutputStream fos = null;
        InputStream fis = null;

        try {
            fis = this.getContentResolver().openInputStream(srcfile);

            fos = this.openFileOutput(destfile, MODE_PRIVATE);

            byte[] buf = new byte[1024];
            int len;
            while ((len = fis.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }

            fos.close();
            fis.close();

            ret = true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ret;
    }

    private String nameOfHomeApp() {
        // Same lookup as in HomeActivity: the package of the default HOME handler, or the initial
        // value if resolution throws.
        String packageName = "";
        try {
            Intent mIntent = new Intent(Intent.ACTION_MAIN);
            mIntent.addCategory("android.intent.category.HOME");
            ResolveInfo mInfo = getPackageManager().resolveActivity(mIntent, PackageManager.MATCH_DEFAULT_ONLY);
            packageName = mInfo.activityInfo.packageName;
        } catch (Exception e) {

        }
        return packageName;
    }

    /**
     * Launch uninstall activity if exist
     *
     * @param pkg Package name to uninstall
     * @return true if function succeed
     */
    private boolean deletePackage(String pkg) {

        // Opens the system uninstall prompt for a "package:" URI; it returns false only when no
        // activity handles ACTION_DELETE.
        boolean ret = true;

        try {
            startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse(pkg)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            ret = false;
        }

        return ret;
    }
}
