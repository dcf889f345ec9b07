/*
 * Holds two opt-in switches, kept in preferences, that add extra context to a recording's notes:
 * the apps brought to the front during the recording and the device's last known location. addTo
 * adds each item only when its switch is on and the matching access is granted. Turning a switch
 * on by itself therefore adds nothing.
 */
package fyi.interwoven.recorder;

import android.app.AppOpsManager;
import android.app.usage.*;
import android.content.*;
import android.location.*;

import org.json.*;

final class Extras {
    private static SharedPreferences prefs(Context c) { return c.getSharedPreferences("extras", 0); }

    static boolean appsOn(Context c) { return prefs(c).getBoolean("apps", false); }

    static void setApps(Context c, boolean on) { prefs(c).edit().putBoolean("apps", on).apply(); }

    static boolean locationOn(Context c) { return prefs(c).getBoolean("location", false); }

    static void setLocation(Context c, boolean on) { prefs(c).edit().putBoolean("location", on).apply(); }

    static boolean hasUsageAccess(Context c) {
        return c.getSystemService(AppOpsManager.class).checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), c.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    static boolean hasLocation(Context c) { return c.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == 0; }

    /**
     * from is the wall-clock start time in milliseconds. The TreeSet keeps each package name once,
     * sorted by name.
     */
    static void addTo(Context c, JSONObject notes, long from) throws JSONException {
        if (appsOn(c) && hasUsageAccess(c)) {
            var ev = c.getSystemService(UsageStatsManager.class).queryEvents(from, System.currentTimeMillis());
            var e = new UsageEvents.Event();
            var apps = new java.util.TreeSet<String>();
            while (ev.getNextEvent(e)) if (e.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED) apps.add(e.getPackageName());
            notes.put("apps", new JSONArray(apps));
        }
        // The passive provider returns only a fix that is already cached; if there is none, no
        // location key is written.
        Location l = locationOn(c) && hasLocation(c)
                ? c.getSystemService(LocationManager.class).getLastKnownLocation(LocationManager.PASSIVE_PROVIDER) : null;
        if (l != null) notes.put("location", l.getLatitude() + "," + l.getLongitude());
    }
}
