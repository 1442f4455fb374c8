package com.miverel.esafeme.launcher.util;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.text.Normalizer;
import java.util.List;

/**
 * Package helpers: the home app, packages by label, the foreground package, installed labels.
 */
public class PackageUtils {

    /**
     * Package of the activity that answers the HOME intent, "" when none does.
     */
    public static String nameOfHomeApp(Context context) {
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

    // Replace non-breaking spaces and strip accents and other non-ASCII characters
    private static String removeAccent(String source) {
        return Normalizer.normalize(source.replaceAll("\u00A0"," "),Normalizer.Form.NFD).replaceAll("[\u0080-\uffff]", "");
    }

    /**
     * Package of the first installed app whose label, without accents, equals label; null when none.
     */
    public static String getPackageNameFromLabel(Context context, String label) {
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packs = pm.getInstalledPackages(0);
        for (int i=0;i<packs.size();i++) {
            PackageInfo p = packs.get(i);
            if (removeAccent(p.applicationInfo.loadLabel(pm).toString()).equals(label)) {
                return p.packageName;
            }
        }
        return null;
    }

    /**
     * Package last moved to the foreground within the past hour, from usage stats; "" when none.
     */
    public static String getForegroundTaskPackageName(Context context) {
        String packageName = "";
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        UsageEvents events = usageStatsManager.queryEvents(now - 3600000, now);
        UsageEvents.Event event = new UsageEvents.Event();
        while (events != null && events.hasNextEvent()) {
            events.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                packageName = event.getPackageName();
            }
        }
        return packageName;
    }

    /**
     * Labels of the installed apps, separated by ";".
     */
    public static String getInstalledApplicationLabel(Context context) {
        PackageManager pm = context.getPackageManager();
        StringBuilder labels = new StringBuilder();
        for (PackageInfo p : pm.getInstalledPackages(0)) {
            if (labels.length() > 0) {
                labels.append(';');
            }
            labels.append(p.applicationInfo.loadLabel(pm));
        }
        return labels.toString();
    }
}
