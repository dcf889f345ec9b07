/*
 * Checks once per process, on a background thread, whether a newer build has been published. If
 * so, it downloads the package to the cache folder and opens the system installer for it. Any
 * network or parse failure ends the attempt silently.
 */
package fyi.interwoven.recorder;

import android.app.Activity;
import android.content.*;

import java.io.*;
import java.net.URL;
import java.nio.file.*;

final class Updater {
    /**
     * Can be overridden by a system property, and tests assign it directly.
     */
    static String base = System.getProperty("recorder.update", "https://interwoven.fyi/");
    static boolean checked;

    static int installedBuild(Context c) {
        try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode; } catch (Exception e) { return 0; }
    }

    static void check(Activity a) {
        if (checked) return;
        checked = true;
        File apk = new File(a.getCacheDir(), "update.apk");
        new Thread(() -> {
            try (java.util.Scanner s = new java.util.Scanner(new URL(base + "build").openStream());
                 InputStream in = s.nextInt() > installedBuild(a) ? new URL(base + "recorder.apk").openStream() : null) {
                if (in == null) return;
                Files.copy(in, apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
                Intent i = new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        .setDataAndType(Store.uri(a, apk), "application/vnd.android.package-archive");
                a.runOnUiThread(() -> a.startActivity(i));
            } catch (Exception ignored) { }
        }, "update").start();
    }
}
