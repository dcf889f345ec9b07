/*
 * Keeps recordings as MP4 files named by timestamp in a private folder, each with a JSON notes
 * file of the same name. Recordings are shared with other apps through a FileProvider URI.
 */
package fyi.interwoven.recorder;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import org.json.JSONObject;

final class Store {
    /**
     * Creates the folder on every call, so callers need no setup step.
     */
    private static File dir(Context c) { File d = new File(c.getFilesDir(), "rec"); d.mkdirs(); return d; }

    static File newVideo(Context c) { return new File(dir(c), System.currentTimeMillis() + ".mp4"); }

    static List<File> videos(Context c) {
        File[] l = dir(c).listFiles((d, n) -> n.endsWith(".mp4"));
        // Sorts the newest first by modification time.
        Arrays.sort(l, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        return Arrays.asList(l);
    }

    /**
     * Only a trailing mp4 is replaced, so 123.mp4 maps to 123.json.
     */
    private static File notes(File video) { return new File(video.getPath().replaceAll("mp4$", "json")); }

    static JSONObject readNotes(File video) {
        // A missing or unparsable notes file reads as an empty object.
        try { return new JSONObject(new String(Files.readAllBytes(notes(video).toPath()))); }
        catch (Exception e) { return new JSONObject(); }
    }

    static void writeNotes(File video, JSONObject notes) throws Exception {
        Files.write(notes(video).toPath(), notes.toString().getBytes());
    }

    static void delete(File video) { video.delete(); notes(video).delete(); }

    static Uri uri(Context c, File f) {
        return androidx.core.content.FileProvider.getUriForFile(c, c.getPackageName() + ".files", f);
    }
}
