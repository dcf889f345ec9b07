/*
 * Shows a finished recording: it reads the recording's notes, lets the user pick one tag, and
 * offers send, play and delete. Picking a tag writes the notes and rebuilds the whole screen with
 * render, so the chip for the saved tag shows as selected. summary, share and play are static so
 * they can be reused for any recording file.
 */
package fyi.interwoven.recorder;

import android.app.Activity;
import android.content.*;
import android.os.Bundle;
import android.widget.*;

import java.io.File;

import org.json.*;

public class DoneActivity extends Activity {
    private LinearLayout root;
    private File f;

    @Override
    protected void attachBaseContext(Context base) { super.attachBaseContext(Lang.wrap(base)); }

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        // Expects the video path in the "file" extra, as RecordService sends it.
        f = new File(getIntent().getStringExtra("file"));
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        setContentView(root);
        render();
    }

    private void render() {
        root.removeAllViews();
        JSONObject meta = Store.readNotes(f);
        root.addView(Ui.text(this, getString(R.string.saved), 22f, Ui.INK, true));
        root.addView(summary(this, f, meta));
        for (int t : new int[]{R.string.tag_interwoven, R.string.tag_salati, R.string.tag_q, R.string.tag_other}) {
            String tag = getString(t);
            // The stored tag is the label text itself, so selection is a plain string comparison.
            root.addView(Ui.on(Ui.chip(this, tag, tag.equals(meta.optString("tag"))), v -> {
                // A failed write is ignored, and the screen still redraws from whatever notes are
                // on disk.
                try { Store.writeNotes(f, meta.put("tag", tag)); } catch (Exception ignored) { }
                render();
            }));
        }
        root.addView(Ui.text(this, getString(R.string.send_hint), 15f, Ui.TXT, false));
        root.addView(Ui.on(Ui.button(this, getString(R.string.send), true), v -> share(this, f)));
        root.addView(Ui.on(Ui.button(this, "▶ " + getString(R.string.play), false), v -> play(this, f)));
        root.addView(Ui.on(Ui.button(this, getString(R.string.delete), false), v -> { Store.delete(f); finish(); }));
    }

    static TextView summary(Context c, File f, JSONObject meta) {
        // Minutes round up, so 65 secs gives (65+59)/60 = 2. Without a secs key this line is
        // empty, and the final trim and collapse of blank lines remove it.
        String s = meta.optString("tag") + "\n" + (meta.has("secs") ? (meta.optLong("secs") + 59) / 60 + " " + c.getString(R.string.minutes) : "");
        JSONArray a = meta.optJSONArray("marks");
        for (int i = 0; a != null && i < a.length(); i++)
            s += (i == 0 ? "\n" + c.getString(R.string.marks) + ": " : ", ") + String.format("%d:%02d", a.optLong(i) / 60, a.optLong(i) % 60);
        // apps is stored as a JSON array; its brackets and quotes are stripped, turning ["a","b"]
        // into a, b.
        s += "\n" + meta.optString("apps").replaceAll("[\\[\\]\"]", "").replace(",", ", ") + "\n" + meta.optString("location");
        return Ui.text(c, s.trim().replaceAll("\n+", "\n"), 14f, Ui.TXT, false);
    }

    /**
     * The summary text is sent as the message body, and read access is granted on the content URI.
     */
    static void share(Context c, File f) {
        c.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("video/mp4")
                .putExtra(Intent.EXTRA_STREAM, Store.uri(c, f)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .putExtra(Intent.EXTRA_TEXT, summary(c, f, Store.readNotes(f)).getText().toString()), null));
    }

    static void play(Context c, File f) {
        c.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Store.uri(c, f), "video/mp4")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }
}
