// Stand-in for Play Core (Play Store host): makes the MissingSplitsManager.
package com.google.android.play.core.missingsplits;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Reads the manifest flag "com.android.vending.splits.required" and the installed split APKs.
 * Only an app that requires splits and was installed without any is missing splits; its
 * activities, services and receivers are then disabled.
 */
public class MissingSplitsManagerFactory {

    public static MissingSplitsManager create(Context context) {
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return () -> {
            PackageManager pm = appContext.getPackageManager();
            try {
                ApplicationInfo info = pm.getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
                boolean required = info.metaData != null && info.metaData.getBoolean("com.android.vending.splits.required", false);
                if (!required || (info.splitSourceDirs != null && info.splitSourceDirs.length > 0)) {
                    return false;
                }
                Log.w("MissingSplitsManager", "Required splits are missing; disabling the app.");
                PackageInfo pkg = pm.getPackageInfo(appContext.getPackageName(),
                        PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES | PackageManager.GET_RECEIVERS);
                disable(appContext, pm, pkg.activities);
                disable(appContext, pm, pkg.services);
                disable(appContext, pm, pkg.receivers);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        };
    }

    private static void disable(Context context, PackageManager pm, ComponentInfo[] components) {
        if (components == null) return;
        for (ComponentInfo component : components) {
            pm.setComponentEnabledSetting(new ComponentName(context, component.name),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
    }
}
