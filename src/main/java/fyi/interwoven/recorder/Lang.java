package fyi.interwoven.recorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.Locale;

/** The app's language: the saved choice, else Arabic on an Arabic device, else English. */
final class Lang {
    private Lang() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("lang", Context.MODE_PRIVATE);
    }

    static String current(Context c) {
        return prefs(c).getString("lang", "ar".equals(Locale.getDefault().getLanguage()) ? "ar" : "en");
    }

    static void set(Context c, String lang) {
        prefs(c).edit().putString("lang", lang).apply();
    }

    static Context wrap(Context base) {
        Configuration conf = new Configuration(base.getResources().getConfiguration());
        conf.setLocale(new Locale(current(base)));
        return base.createConfigurationContext(conf);
    }
}
