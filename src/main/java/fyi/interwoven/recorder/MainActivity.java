/*
 * Builds the whole screen in code. onCreate sets up a scroll view and its vertical root. render
 * then clears root and rebuilds every section from current state: language chips, permission setup
 * steps, optional extras, the bubble button, and one card per file from Store.videos. render runs
 * on every onResume, after permission results, after toggles and deletes, and 300 ms after the
 * bubble button, so views are rebuilt rather than updated in place. Language changes go through
 * Lang and recreate().
 */
package fyi.interwoven.recorder;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/** One-time setup (3 permissions), a Hide control, and the recordings list. */
public class MainActivity extends Activity {
    /**
     * Vertical container inside the ScrollView. render empties and refills it, and card() appends
     * to it, so it must be assigned in onCreate before onResume first calls render.
     */
    private LinearLayout root;

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context before onCreate is what makes getString return the chosen
        // language's strings; recreate() in switchLang runs this again.
        super.attachBaseContext(Lang.wrap(base));   // app follows the chosen language
    }

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Ui.IVORY);
        // fillViewport lets root stretch to full screen height when the content is shorter than
        // the screen.
        scroll.setFillViewport(true);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(this, 16);
        root.setPadding(p, Ui.dp(this, 28), p, Ui.dp(this, 32));
        scroll.addView(root);
        setContentView(scroll);
        getWindow().setStatusBarColor(Ui.INK);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding here picks up permissions granted on system settings pages (overlay, usage
        // access), which return to the app without a result callback.
        render();
        Updater.check(this);    // auto-update check
    }

    private boolean micOk() {
        return checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Below API 33 there is no runtime notification permission, so it counts as granted; the
     * matching setup step is only added from API 33 up.
     */
    private boolean notifOk() {
        return Build.VERSION.SDK_INT < 33
                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    private void render() {
        root.removeAllViews();

        root.addView(Ui.text(this, getString(R.string.title), 22f, Ui.INK, true));
        root.addView(Ui.text(this, "v0." + Updater.installedBuild(this), 14f, Ui.MUT, false));
        TextView intro = Ui.text(this, getString(R.string.intro), 15f, Ui.TXT, false);
        intro.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 14));
        root.addView(intro);

        // Language switcher.
        LinearLayout lang = card();
        lang.addView(Ui.text(this, getString(R.string.language), 16f, Ui.INK, true));
        LinearLayout chips = new LinearLayout(this);
        chips.setPadding(0, Ui.dp(this, 10), 0, 0);
        // The current language marks which chip is drawn as selected; tapping the selected one is
        // a no-op in switchLang.
        String cur = Lang.current(this);
        addChip(chips, "English", "en".equals(cur), v -> switchLang("en"));
        addChip(chips, "العربية", "ar".equals(cur), v -> switchLang("ar"));
        lang.addView(chips);

        LinearLayout setup = card();
        setup.addView(Ui.text(this, getString(R.string.setup), 16f, Ui.INK, true));
        // Overlay access cannot be asked for by dialog, so Allow opens the settings page for this
        // package; the new state is seen in onResume.
        setup.addView(step(getString(R.string.step_overlay), Settings.canDrawOverlays(this), v ->
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())))));
        // Request codes 1, 2 and 3 are not inspected: onRequestPermissionsResult only re-renders.
        setup.addView(step(getString(R.string.step_mic), micOk(), v ->
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1)));
        if (Build.VERSION.SDK_INT >= 33) {
            setup.addView(step(getString(R.string.step_notif), notifOk(), v ->
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 2)));
        }

        // Optional extras.
        LinearLayout opt = card();
        opt.addView(Ui.text(this, getString(R.string.opt_title), 16f, Ui.INK, true));
        // The time extra has no switch; it is always listed as on.
        TextView always = Ui.text(this, "✓ " + getString(R.string.opt_time), 15f, Ui.TXT, false);
        always.setMinHeight(Ui.dp(this, 44));
        always.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        opt.addView(always);
        // Saves the choice, sends the user to usage access settings if turning on without access,
        // then re-renders so the reminder row below appears or disappears.
        opt.addView(toggle(getString(R.string.opt_apps), Extras.appsOn(this), on -> {
            Extras.setApps(this, on);
            if (on && !Extras.hasUsageAccess(this))
                startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
            render();
        }));
        // Reminder row only when the extra is on but access is missing, e.g. apps on and no usage
        // access gives an Allow row.
        if (Extras.appsOn(this) && !Extras.hasUsageAccess(this))
            opt.addView(step(getString(R.string.needs_usage), false, v ->
                    startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))));
        // done is always false here, so this row always shows an Allow chip; if the developer
        // settings screen cannot be started, device info settings opens instead.
        opt.addView(step(getString(R.string.opt_taps_show), false, v -> {
            try { startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)); }
            catch (Throwable t) { startActivity(new Intent(Settings.ACTION_DEVICE_INFO_SETTINGS)); }
        }));
        // Turning location on without permission asks for coarse and fine together.
        opt.addView(toggle(getString(R.string.opt_location), Extras.locationOn(this), on -> {
            Extras.setLocation(this, on);
            if (on && !Extras.hasLocation(this))
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION}, 3);
            render();
        }));
        if (Extras.locationOn(this) && !Extras.hasLocation(this))
            opt.addView(step(getString(R.string.needs_location), false, v ->
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION}, 3)));

        // shown only picks the label; the click handler re-reads isOn so a stale label never
        // inverts the action.
        boolean shown = BubbleService.isOn();
        Button toggle = Ui.button(this, getString(shown ? R.string.hide_bubble : R.string.show_bubble), !shown);
        toggle.setOnClickListener(v -> {
            if (BubbleService.isOn()) {
                BubbleService.hide(this);
                // The 300 ms delay gives the service time to change state before render reads isOn
                // again.
                v.postDelayed(this::render, 300);
            } else if (Settings.canDrawOverlays(this) && micOk()) {
                BubbleService.show(this);
                v.postDelayed(this::render, 300);
            } else {
                Toast.makeText(this, R.string.need_setup, Toast.LENGTH_LONG).show();
            }
        });
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-1, -2);
        tlp.bottomMargin = Ui.dp(this, 18);
        root.addView(toggle, tlp);

        root.addView(Ui.text(this, getString(R.string.recordings), 16f, Ui.INK, true));
        List<File> recs = Store.videos(this);
        if (recs.isEmpty()) {
            TextView none = Ui.text(this, getString(R.string.none), 15f, Ui.MUT, false);
            none.setPadding(0, Ui.dp(this, 8), 0, 0);
            root.addView(none);
        }
        // Built once per render, not per item: Arabic with the Egypt locale when the app language
        // is "ar", otherwise US.
        java.text.DateFormat df = java.text.DateFormat.getDateTimeInstance(
                java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT,
                "ar".equals(Lang.current(this)) ? new java.util.Locale("ar", "EG")
                        : java.util.Locale.US);
        for (File f : recs) {
            JSONObject meta = Store.readNotes(f);
            LinearLayout item = card();
            // The file's last-modified time is used as the recording's displayed date.
            item.addView(Ui.text(this, df.format(new Date(f.lastModified())), 15f, Ui.INK, true));
            item.addView(DoneActivity.summary(this, f, meta));   // what you marked
            LinearLayout row = new LinearLayout(this);
            Button send = Ui.button(this, getString(R.string.send), true);
            send.setOnClickListener(v -> DoneActivity.share(this, f));
            Button del = Ui.button(this, getString(R.string.delete), false);
            // Deleting and re-rendering removes this card and shows the empty message if it was
            // the last one.
            del.setOnClickListener(v -> { Store.delete(f); render(); });
            Button play = Ui.button(this, "▶ " + getString(R.string.play), false);
            play.setOnClickListener(v -> DoneActivity.play(this, f));
            item.addView(send, new LinearLayout.LayoutParams(-1, -2));
            // Zero width with weight 1 splits the row evenly between Play and Delete; lp3's start
            // margin leaves an 8 dp gap between them.
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0, -2, 1);
            LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(0, -2, 1);
            lp2.topMargin = Ui.dp(this, 8); lp3.topMargin = Ui.dp(this, 8);
            lp3.setMarginStart(Ui.dp(this, 8));
            row.addView(play, lp2);
            row.addView(del, lp3);
            item.addView(row);
        }
    }

    /**
     * Each card adds itself to root when created, so the order of card() calls in render is the
     * on-screen order; callers then fill it.
     */
    private LinearLayout card() {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(this, 14);
        c.setPadding(p, p, p, p);
        c.setBackground(Ui.round(this, 0xFFFFFFFF, Ui.LINE, 16f));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = Ui.dp(this, 12);
        root.addView(c, lp);
        return c;
    }

    private void addChip(LinearLayout parent, String label, boolean selected, View.OnClickListener cb) {
        Button b = Ui.chip(this, label, selected);
        b.setOnClickListener(cb);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.setMarginEnd(Ui.dp(this, 8));
        parent.addView(b, lp);
    }

    /**
     * A label with weight 1 takes the free width and pushes the status to the end: "allowed" text
     * when done, otherwise an Allow chip wired to cb.
     */
    private View step(String label, boolean done, View.OnClickListener cb) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(Ui.dp(this, 52));
        TextView t = Ui.text(this, label, 15f, Ui.TXT, false);
        row.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
        if (done) {
            row.addView(Ui.text(this, getString(R.string.allowed), 15f, Ui.GREEN, true));
        } else {
            Button b = Ui.chip(this, getString(R.string.allow), true);
            b.setOnClickListener(cb);
            row.addView(b);
        }
        return row;
    }

    /**
     * Lets toggle callers receive just the new checked state.
     */
    interface OnToggle { void set(boolean on); }

    private View toggle(String label, boolean on, OnToggle cb) {
        android.widget.Switch sw = new android.widget.Switch(this);
        sw.setText(label);
        sw.setTextSize(15f);
        sw.setTextColor(Ui.TXT);
        sw.setChecked(on);
        sw.setMinHeight(Ui.dp(this, 48));
        // The listener is attached after setChecked, so the initial state does not fire cb; only
        // user changes do.
        sw.setOnCheckedChangeListener((b, checked) -> cb.set(checked));
        return sw;
    }

    private void switchLang(String lang) {
        if (lang.equals(Lang.current(this))) return;
        Lang.set(this, lang);
        // If the bubble is showing and no recording is running, hide it and show it again 400 ms
        // later so it comes back in the new language; while recording this is skipped so the
        // recording is not disturbed.
        if (BubbleService.isOn() && !RecordService.running) {   // recording-safe re-apply
            BubbleService.hide(this);
            getWindow().getDecorView().postDelayed(() -> BubbleService.show(this), 400);
        }
        recreate();   // applies string resources (app follows our chosen language)
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] p, int[] r) {
        super.onRequestPermissionsResult(code, p, r);
        // The request code and results are ignored; render re-queries every permission, so granted
        // or denied steps update either way.
        render();
    }
}
