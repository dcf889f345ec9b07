package fyi.interwoven.recorder;

import static org.junit.Assert.*;
import static org.robolectric.Robolectric.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.location.*;
import android.os.*;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    static final String MIC = "android.permission.RECORD_AUDIO", NOTIF = "android.permission.POST_NOTIFICATIONS";
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowApplication sys = shadowOf(app);

    static View root(Object o) { return o instanceof Activity ? ((Activity) o).getWindow().getDecorView() : (View) o; }

    static String text(Object o) { return shadowOf(root(o)).innerText(); }

    /** Taps the n-th view whose text holds s. */
    static TextView tap(Object o, String s, int n) {
        ArrayList<View> l = new ArrayList<>();
        root(o).findViewsWithText(l, s, View.FIND_VIEWS_WITH_TEXT);
        l.get(n).performClick();
        return (TextView) l.get(n);
    }

    static void idle(long ms) { ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS); }

    static MainActivity main() { return buildActivity(MainActivity.class).setup().get(); }

    Intent next() { return sys.getNextStartedActivity(); }

    /** A consent result carrying the tests' stand-in for the phone's screen capture. */
    static Intent consent() {
        Binder b = new Binder();
        b.attachInterface(new android.media.projection.IMediaProjection.Default(), "android.media.projection.IMediaProjection");
        Bundle x = new Bundle();
        x.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", b);
        return new Intent().putExtras(x);
    }

    /** Starts RecordService with consent, runs during, stops it; the notes written. */
    JSONObject record(Runnable during) {
        buildService(RecordService.class, new Intent().putExtra("consent", consent())).create().startCommand(0, 0);
        during.run();
        RecordService.self.stop();
        return Store.readNotes(new File(next().getStringExtra("file")));
    }

    File rec(String name, long modified, String notes) throws Exception {
        File f = new File(app.getFilesDir(), "rec/" + name + ".mp4");
        f.getParentFile().mkdirs(); f.createNewFile(); f.setLastModified(modified);
        Files.write(Paths.get(f.getParent(), name + ".json"), notes.getBytes());
        return f;
    }

    void usageAccess(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), app.getPackageName(), mode);
    }

    /** FileProvider keeps the folders of the first test that used it in a static map. */
    @Before
    public void forgetFileProviderFolders() throws Exception {
        java.lang.reflect.Field f = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        f.setAccessible(true);
        ((java.util.Map<?, ?>) f.get(null)).clear();
    }

    @Test
    public void startShowsAllCards() {
        assertTrue(text(main()).matches("Screen recorder v0.1 Record .* Language English العربية Setup .* Add to notes .*"
                + " Show bubble Recordings No recordings yet .*"));
    }

    @Test
    public void languageSwitchRecreatesInArabicAndReshowsTheBubble() {
        ServiceController<BubbleService> b = buildService(BubbleService.class).create();
        ActivityController<MainActivity> c = buildActivity(MainActivity.class).setup();
        tap(c.get(), "English", 0);
        assertNull(sys.getNextStoppedService());
        tap(c.get(), "العربية", 0);
        idle(400);
        assertEquals("ar", Lang.current(app));
        assertNotNull(sys.getNextStoppedService());
        assertNotNull(sys.getNextStartedService());
        assertTrue(text(c.get()).startsWith("مسجل الشاشة"));
        tap(c.get(), "English", 0);
        idle(400);
        assertTrue(text(c.get()).startsWith("Screen recorder"));
        b.destroy();
    }

    @Test
    public void setupStepsAskThenShowAllowed() {
        MainActivity a = main();
        tap(a, "Allow", 0);
        assertEquals("package:fyi.interwoven.recorder", next().getDataString());
        tap(a, "Allow", 1);
        assertEquals(MIC, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        tap(a, "Allow", 2);
        assertEquals(NOTIF, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        ShadowSettings.setCanDrawOverlays(true);
        sys.grantPermissions(MIC, NOTIF);
        a.onRequestPermissionsResult(1, null, null);
        assertTrue(text(a).contains("apps ✓ Allowed Microphone ✓ Allowed Notifications ✓ Allowed"));
        tap(a, "Allow", 3);   // show taps
        assertEquals("android.settings.APPLICATION_DEVELOPMENT_SETTINGS", next().getAction());
    }

    @Test
    public void extrasToggleAndAddToNotesOnlyWhenOnAndAllowed() {
        usageAccess(AppOpsManager.MODE_ERRORED);
        MainActivity a = main();
        tap(a, "Apps used", 0);
        assertEquals("android.settings.USAGE_ACCESS_SETTINGS", next().getAction());
        tap(a, "Location", 0);
        assertEquals(2, shadowOf(a).getLastRequestedPermission().requestedPermissions.length);
        assertTrue(text(main()).matches(".*Allow usage access .* Allow location .*"));   // kept over a restart
        JSONObject n = record(() -> {});
        assertFalse(n.has("apps") || n.has("location"));
        usageAccess(AppOpsManager.MODE_ALLOWED);
        sys.grantPermissions("android.permission.ACCESS_COARSE_LOCATION");
        n = record(() -> {   // what the phone reports meanwhile
            shadowOf(app.getSystemService(android.app.usage.UsageStatsManager.class)).addEvent("a.b", System.currentTimeMillis(), 1);
            shadowOf(RecordService.self.getSystemService(LocationManager.class)).setLastKnownLocation("gps", new Location("gps"));
        });
        assertEquals("[\"a.b\"] 0.0,0.0", n.opt("apps") + " " + n.opt("location"));
        Extras.setApps(app, false);
        Extras.setLocation(app, false);
        n = record(() -> {});
        assertFalse(n.has("apps") || n.has("location"));
    }

    @Test
    public void bubbleShowsAndHidesOnlyAfterSetup() {
        MainActivity a = main();
        tap(a, "Show bubble", 0);
        assertEquals("Finish setup first", ShadowToast.getTextOfLatestToast());
        assertNull(sys.getNextStartedService());
        ShadowSettings.setCanDrawOverlays(true);
        sys.grantPermissions(MIC);
        tap(a, "Show bubble", 0);
        ServiceController<BubbleService> b = buildService(BubbleService.class, sys.getNextStartedService()).create();
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
        assertTrue(b.get().bubble.isAttachedToWindow());
        idle(300);
        tap(a, "Hide bubble", 0);
        assertNotNull(sys.getNextStoppedService());
        b.destroy();
        assertFalse(b.get().bubble.isAttachedToWindow() || BubbleService.isOn());
        idle(300);
        assertTrue(text(a).contains("Show bubble"));
    }

    @Test
    public void recordFromTheBubbleMarkTwiceAndStop() {
        sys.grantPermissions(MIC);
        View bubble = buildService(BubbleService.class).create().get().bubble;
        tap(bubble, "Start", 0);
        StartActivity s = buildActivity(StartActivity.class, next()).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(s).receiveResult(shadowOf(s).getNextStartedActivityForResult().intent, -1, consent());
        buildService(RecordService.class, sys.getNextStartedService()).create().startCommand(0, 0);
        assertEquals(2, shadowOf(app.getSystemService(NotificationManager.class)).size());
        idle(5_000);
        tap(bubble, "Mark", 0);
        idle(67_000);
        tap(bubble, "Mark", 0);
        tap(bubble, "Stop", 0);
        assertEquals("Start", text(bubble));
        Intent done = next();
        assertEquals(DoneActivity.class.getName(), done.getComponent().getClassName());
        assertEquals("[5,72]", Store.readNotes(new File(done.getStringExtra("file"))).opt("marks").toString());
        BubbleService.hide(app);
    }

    @Test
    public void consentWithoutProjectionFailsAndLeavesNoFile() {
        buildService(RecordService.class, new Intent().putExtra("consent", new Intent())).create().startCommand(0, 0);
        assertEquals("Recording failed", ShadowToast.getTextOfLatestToast());
        assertFalse(RecordService.running);
        assertTrue(Store.videos(app).isEmpty());
    }

    @Test
    public void doneScreenTagsAndDeletes() throws Exception {
        File f = rec("1", 1, "{\"secs\":95,\"marks\":[3,65]}");
        DoneActivity d = buildActivity(DoneActivity.class, new Intent().putExtra("file", f.getPath())).setup().get();
        assertTrue(text(d).contains("Recording saved 2 min\nMarks: 0:03, 1:05 Interwoven Salati Question Other "
                + "Pick a topic, then send. Send ▶ Play Delete"));
        tap(d, "Question", 0);
        assertEquals("Question", Store.readNotes(f).opt("tag"));
        assertEquals(Ui.IVORY, tap(d, "Question", 1).getCurrentTextColor());
        tap(d, "Delete", 0);
        assertTrue(d.isFinishing() && Store.videos(app).isEmpty() && Store.readNotes(f).length() == 0);
    }

    @Test
    public void recordingsListNewestFirstWithSendPlayDelete() throws Exception {
        rec("old", 1_000, "broken");
        File f = rec("new", 2_000, "{\"tag\":\"Q\",\"secs\":30,\"marks\":[7],\"apps\":[\"a.b\",\"c\"],\"location\":\"1,2\"}");
        MainActivity a = main();
        String sum = "Q\n1 min\nMarks: 0:07\na.b, c\n1,2";
        assertTrue(text(a).matches("(?s).* Recordings [^\n]+M " + sum + " Send ▶ Play Delete [^\n]+M Send ▶ Play Delete Recorder"));
        tap(a, "Send", 1);   // 0 is the intro
        Intent send = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://fyi.interwoven.recorder.files/rec/new.mp4 " + sum,
                send.getParcelableExtra(Intent.EXTRA_STREAM) + " " + send.getStringExtra(Intent.EXTRA_TEXT));
        tap(a, "Play", 0);
        assertEquals("video/mp4", next().getType());
        tap(a, "Delete", 0);
        assertFalse(f.exists());
        tap(a, "Delete", 0);
        assertTrue(text(a).contains("No recordings yet"));
    }

    /** MainActivity resumed in a new process, once the update check is over. */
    Intent update() throws Exception {
        Updater.checked = false;
        main();
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("update")) t.join();
        idle(0);
        return next();
    }

    @Test
    public void autoUpdateInstallsOnlyANewerBuild() throws Exception {
        String[] build = {"2"};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String name = x.getRequestURI().getPath();
            byte[] body = name.equals("/build") ? build[0].getBytes() : Files.readAllBytes(Paths.get("stubs/update" + name));
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        Updater.base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Intent i = update();
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/update/recorder.apk")),
                app.getContentResolver().openInputStream(i.getData()).readAllBytes());
        build[0] = "1";
        assertNull(update());
        server.stop(0);
        assertNull(update());
    }
}
