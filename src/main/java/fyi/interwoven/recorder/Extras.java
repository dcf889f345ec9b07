package fyi.interwoven.recorder;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The optional notes a recording can carry: the apps used during it and where it was made. */
final class Extras {
    private Extras() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("extras", Context.MODE_PRIVATE);
    }

    static boolean appsOn(Context c) { return prefs(c).getBoolean("apps", false); }

    static void setApps(Context c, boolean on) { prefs(c).edit().putBoolean("apps", on).apply(); }

    static boolean locationOn(Context c) { return prefs(c).getBoolean("location", false); }

    static void setLocation(Context c, boolean on) { prefs(c).edit().putBoolean("location", on).apply(); }

    static boolean hasUsageAccess(Context c) {
        return c.getSystemService(AppOpsManager.class).checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), c.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    static boolean hasLocation(Context c) {
        return c.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** Adds "apps" (brought to the foreground since from) and "location", each when on and allowed. */
    static void addTo(Context c, JSONObject notes, long from) throws JSONException {
        if (appsOn(c) && hasUsageAccess(c)) {
            UsageEvents ev = c.getSystemService(UsageStatsManager.class).queryEvents(from, System.currentTimeMillis());
            UsageEvents.Event e = new UsageEvents.Event();
            Set<String> apps = new LinkedHashSet<>();
            while (ev.getNextEvent(e))
                if (e.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED) apps.add(e.getPackageName());
            notes.put("apps", new JSONArray(apps));
        }
        if (locationOn(c) && hasLocation(c)) {
            LocationManager lm = c.getSystemService(LocationManager.class);
            Location best = null;
            for (String p : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(p);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            }
            if (best != null) notes.put("location", best.getLatitude() + "," + best.getLongitude());
        }
    }
}
