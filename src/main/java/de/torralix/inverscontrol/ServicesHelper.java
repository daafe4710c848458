package de.torralix.inverscontrol;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

public class ServicesHelper {

    /**
     * Checks whether the given service is running in foreground.
     *
     * @param context      context used to reach the activity manager
     * @param serviceClass class of the service to look for
     * @return always true below Android O
     */
    public static synchronized boolean isServiceRunningInForeground(Context context, Class<?> serviceClass) {
        // Below Oreo there is no foreground requirement, so the check reports true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true;
        }

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        // The first running entry with a matching class name decides; no match gives false.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return service.foreground;
            }
        }
        return false;
    }

}
