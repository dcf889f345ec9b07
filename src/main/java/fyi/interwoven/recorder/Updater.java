package fyi.interwoven.recorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Scanner;

/** Auto-update: once per process, installs a newer build from the update server. */
final class Updater {
    /** The update server; the system property points a run at this machine. */
    static String base = System.getProperty("recorder.update", "https://interwoven.fyi/recorder/");
    static boolean checked;

    private Updater() {}

    static int installedBuild(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    static void check(Activity a) {
        if (checked) return;
        checked = true;
        int have = installedBuild(a);
        File apk = new File(a.getCacheDir(), "update.apk");
        new Thread(() -> {
            // Any failure (no network, no server, a bad answer) leaves the app as it is.
            try (Scanner s = new Scanner(new URL(base + "build").openStream())) {
                if (s.nextInt() <= have) return;
                try (InputStream in = new URL(base + "recorder.apk").openStream()) {
                    Files.copy(in, apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                Intent i = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(Store.uri(a, apk), "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                a.runOnUiThread(() -> a.startActivity(i));
            } catch (Exception ignored) {
            }
        }, "update").start();
    }
}
