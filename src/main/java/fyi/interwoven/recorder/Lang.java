/*
 * Chooses the interface language and wraps each component's base context so that resources load in
 * it. A stored choice wins; otherwise the default is Arabic when the device language is Arabic and
 * English in every other case.
 */
package fyi.interwoven.recorder;

import android.content.*;
import android.content.res.Configuration;

import java.util.Locale;

final class Lang {
    static String current(Context c) {
        return c.getSharedPreferences("lang", 0).getString("lang",
                "ar".equals(Locale.getDefault().getLanguage()) ? "ar" : "en");
    }

    static void set(Context c, String lang) { c.getSharedPreferences("lang", 0).edit().putString("lang", lang).apply(); }

    static Context wrap(Context base) {
        Configuration conf = new Configuration(base.getResources().getConfiguration());
        conf.setLocale(new Locale(current(base)));
        return base.createConfigurationContext(conf);
    }
}
