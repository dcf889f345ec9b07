package fyi.interwoven.recorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/** After a recording: tag it, then send, play or delete it. */
public class DoneActivity extends Activity {
    private static final int[] TAGS = {R.string.tag_interwoven, R.string.tag_salati, R.string.tag_q, R.string.tag_other};
    private LinearLayout root;
    private File f;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(Lang.wrap(base));
    }

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        f = new File(getIntent().getStringExtra("file"));
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Ui.IVORY);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(this, 16);
        root.setPadding(p, p, p, p);
        scroll.addView(root);
        setContentView(scroll);
        render();
    }

    private void render() {
        root.removeAllViews();
        JSONObject meta = Store.readNotes(f);
        root.addView(Ui.text(this, getString(R.string.saved), 22f, Ui.INK, true));
        root.addView(summary(this, f, meta));
        LinearLayout chips = new LinearLayout(this);
        for (int t : TAGS) {
            String tag = getString(t);
            Button b = Ui.chip(this, tag, tag.equals(meta.optString("tag")));
            b.setOnClickListener(v -> {
                try {
                    Store.writeNotes(f, meta.put("tag", tag));
                } catch (Exception ignored) {
                }
                render();
            });
            chips.addView(b);
        }
        root.addView(chips);
        root.addView(Ui.text(this, getString(R.string.send_hint), 15f, Ui.TXT, false));
        add(Ui.button(this, getString(R.string.send), true), v -> share(this, f));
        add(Ui.button(this, "▶ " + getString(R.string.play), false), v -> play(this, f));
        add(Ui.button(this, getString(R.string.delete), false), v -> { Store.delete(f); finish(); });
    }

    private void add(Button b, View.OnClickListener cb) {
        b.setOnClickListener(cb);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Ui.dp(this, 8);
        root.addView(b, lp);
    }

    /** What was marked: tag, minutes, marks as m:ss, apps, location; empty for empty notes. */
    static TextView summary(Context c, File f, JSONObject meta) {
        return Ui.text(c, text(c, meta), 14f, Ui.TXT, false);
    }

    private static String text(Context c, JSONObject m) {
        StringBuilder s = new StringBuilder(m.optString("tag"));
        if (m.has("secs")) s.append('\n').append((m.optLong("secs") + 59) / 60).append(' ').append(c.getString(R.string.minutes));
        JSONArray marks = m.optJSONArray("marks");
        if (marks != null && marks.length() > 0) {
            s.append('\n').append(c.getString(R.string.marks)).append(':');
            for (int i = 0; i < marks.length(); i++) {
                long t = marks.optLong(i);
                s.append(i == 0 ? " " : ", ").append(String.format("%d:%02d", t / 60, t % 60));
            }
        }
        JSONArray apps = m.optJSONArray("apps");
        if (apps != null) s.append('\n').append(apps.toString().replaceAll("[\\[\\]\"]", "").replace(",", ", "));
        if (m.has("location")) s.append('\n').append(m.optString("location"));
        return s.toString().trim();
    }

    static void share(Context c, File f) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("video/mp4")
                .putExtra(Intent.EXTRA_STREAM, Store.uri(c, f))
                .putExtra(Intent.EXTRA_TEXT, text(c, Store.readNotes(f)))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        c.startActivity(Intent.createChooser(send, null));
    }

    static void play(Context c, File f) {
        c.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Store.uri(c, f), "video/mp4")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }
}
