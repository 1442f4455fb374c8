package com.miverel.esafeme.launcher.util;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.miverel.esafeme.launcher.service.MainAccessService;

/**
 * Class helper used to check and handle Android permissions.
 */
public class PermissionUtils {

    /**
     * Checks if the current Android version supports run time permissions (Android M or higher).
     * @return true if run time permissions apply to the current Android version, false otherwise
     */
    public static boolean useRunTimePermissions() {
        // Runtime permissions start at API 23 (Android 6.0).
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Checks if the app has a specified permission.
     * @param activity the activity to check the permission from
     * @param permission the permission to check
     * @return true if the permission is granted, false otherwise
     */
    public static boolean hasPermission(Activity activity, String permission) {
        if(!useRunTimePermissions()) {
            // Build version does not support run time permissions, permission is automatically granted
            return true;
        }

        // checkSelfPermission exists only from API 23, which the check above guarantees.
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checks if the app has specified permissions.
     * @param activity the activity to check the permission from
     * @param permissions the array of permissions to check
     * @return true if all permissions are granted, false otherwise
     */
    public static boolean hasPermissions(Activity activity, String... permissions) {
        if(!useRunTimePermissions()) {
            // Build version does not support run time permissions, permissions are automatically granted
            return true;
        }

        boolean hasPermissions = true;
        // An empty array leaves the result true. The loop stops at the first permission that is
        // not granted.
        for (String permission : permissions) {
            if (!hasPermission(activity, permission)) {
                hasPermissions = false;
                break;
            }
        }
        return hasPermissions;
    }

    /**
     * Requests the specified permissions.
     * @param activity the activity to check the permission from
     * @param permissions the array of permissions to check
     * @param requestPermissionCode the permissions request code
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestPermissionCode) {
        if(useRunTimePermissions()) {
            // Below API 23 nothing is requested, so this call produces no permission result
            // callback.
            activity.requestPermissions(permissions, requestPermissionCode);
        }
    }

    /**
     * Checks if a rationale should be shown before requesting a permission.
     * @param activity the activity to check the permission from
     * @param permission the permission to check
     * @return true if a rationale should be shown, false otherwise
     */
    public static boolean shouldShowRational(Activity activity, String permission) {
        if(!useRunTimePermissions()) {
            // Build version does not support run time permissions, no rationale is needed
            return false;
        }

        return activity.shouldShowRequestPermissionRationale(permission);
    }

    /**
     * Checks if permission to draw over is granted since User has to go into the settings.
     * (Display over other apps)
     * @param activity the activity to check the permission from
     * @return true if permission is granted, false otherwise
     */
    public static boolean isPermissionOverlayGranted(Activity activity) {
        if(!useRunTimePermissions()) {
            // Build version does not support run time permissions, permission is automatically granted
            return true;
        }

        // Settings.canDrawOverlays exists only from API 23, hence the version check above.
        return Settings.canDrawOverlays(activity);
    }

    /**
     * Checks if the accessibility service is enabled since User has to enable it into the settings.
     * (Accessibility)
     * @param activity the activity to check the permission from
     * @return true if the accessibility service is enabled, false otherwise
     */
    public static boolean isAccessibilityServiceGranted(Activity activity) {
        // Entry format is package name, "/", then the fully qualified service class name.
        final String accessibilityService = activity.getPackageName() + "/" + MainAccessService.class.getName();
        // Null when the setting has never been written.
        String enabledAccessibilityServices = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // contains is a substring match on the whole colon-separated list.
        return enabledAccessibilityServices != null && enabledAccessibilityServices.contains(accessibilityService);
    }

    /**
     * Checks if the usage stats is granted since User has to allow access into the settings.
     * (Usage access)
     * @param activity the activity to check the permission from
     * @return true if the usage stats is granted, false otherwise
     */
    public static boolean isUsageStatsGranted(Activity activity) {
        boolean granted = true;
        // Before API 21 there is no usage access setting, so access counts as granted.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                PackageManager packageManager = activity.getPackageManager();
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(activity.getPackageName(), 0);
                AppOpsManager appOpsManager = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
                // -1 matches no app-op mode, so a missing AppOpsManager ends as not granted.
                int mode = -1;
                if (appOpsManager != null) {
                    // From Q, checkOpNoThrow is deprecated in favour of unsafeCheckOpNoThrow; both
                    // return the mode without throwing.
                    mode = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName) : appOpsManager.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName);
                }
                // Only MODE_ALLOWED counts. MODE_DEFAULT and every other mode are treated as
                // denied.
                granted = (mode == AppOpsManager.MODE_ALLOWED);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                granted = false;
            }
        }
        return granted;
    }
}
