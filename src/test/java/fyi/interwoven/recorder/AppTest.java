package fyi.interwoven.recorder;

import static org.junit.Assert.*;
import static org.robolectric.Robolectric.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.location.*;
import android.os.*;
import android.view.*;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.*;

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

    /** Every text shown, each followed by "|"; o is an activity or a view. */
    static String texts(Object o) {
        View v = o instanceof Activity ? ((Activity) o).getWindow().getDecorView() : (View) o;
        String s = v instanceof TextView ? ((TextView) v).getText() + "|" : "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            s += texts(((ViewGroup) v).getChildAt(i));
        return s;
    }

    /** Taps the first view showing text, or with step, the button in the row of that text. */
    static TextView tap(Object o, String text, boolean step) {
        View v = o instanceof Activity ? ((Activity) o).getWindow().getDecorView() : (View) o;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            View t = step ? ((ViewGroup) v.getParent()).getChildAt(1) : v;
            t.performClick();
            return (TextView) t;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = tap(((ViewGroup) v).getChildAt(i), text, step);
            if (t != null) return t;
        }
        return null;
    }

    static void idle(long ms) { ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS); }

    static MainActivity main() { return buildActivity(MainActivity.class).setup().get(); }

    View bubble() {
        for (View v : ((ShadowWindowManagerImpl) shadowOf(app.getSystemService(WindowManager.class))).getViews())
            if (v.getClass() == android.widget.LinearLayout.class) return v;
        return null;
    }

    /** A consent result carrying the tests' stand-in for the phone's screen capture. */
    static Intent consent() {
        Binder b = new Binder();
        b.attachInterface(new android.media.projection.IMediaProjection.Default(), "android.media.projection.IMediaProjection");
        Bundle x = new Bundle();
        x.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", b);
        return new Intent().putExtras(x);
    }

    /** Records, runs during, stops; the notes of the recording. */
    JSONObject record(Runnable during) {
        buildService(RecordService.class, new Intent().putExtra("consent", consent())).create().startCommand(0, 0);
        during.run();
        RecordService.self.stop();
        return Store.readNotes(new File(sys.getNextStartedActivity().getStringExtra("file")));
    }

    File rec(String name, long modified, String notes) throws Exception {
        File f = new File(app.getFilesDir(), "rec/" + name + ".mp4");
        f.getParentFile().mkdirs();
        f.createNewFile();
        f.setLastModified(modified);
        Files.write(new File(app.getFilesDir(), "rec/" + name + ".json").toPath(), notes.getBytes());
        return f;
    }

    void usageAccess(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode("android:get_usage_stats", android.os.Process.myUid(), app.getPackageName(), mode);
    }

    /** FileProvider keeps the first test's folders in a static map. */
    @Before
    public void forgetFileProviderFolders() throws Exception {
        java.lang.reflect.Field f = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        f.setAccessible(true);
        ((java.util.Map<?, ?>) f.get(null)).clear();
    }

    @Test
    public void startShowsAllCards() {
        assertTrue(texts(main()).matches("Screen recorder\\|v0.1\\|Record .*Language.*Setup.*Add to notes.*"
                + "Show bubble\\|Recordings\\|No recordings yet\\|.*"));
    }

    @Test
    public void languageSwitchRecreatesInArabicAndReshowsTheBubble() {
        ServiceController<BubbleService> b = buildService(BubbleService.class).create();
        ActivityController<MainActivity> c = buildActivity(MainActivity.class).setup();
        tap(c.get(), "English", false);
        assertNull(sys.getNextStoppedService());
        tap(c.get(), "العربية", false);
        idle(400);
        assertEquals("ar", Lang.current(app));
        assertNotNull(sys.getNextStoppedService());
        assertNotNull(sys.getNextStartedService());
        assertTrue(texts(c.get()).startsWith("مسجل الشاشة|"));
        tap(c.get(), "English", false);
        idle(400);
        assertTrue(texts(c.get()).startsWith("Screen recorder|"));
        b.destroy();
    }

    @Test
    public void setupStepsAskThenShowAllowed() {
        MainActivity a = main();
        tap(a, "Show over other apps", true);
        assertEquals("package:fyi.interwoven.recorder", sys.getNextStartedActivity().getDataString());
        tap(a, "Microphone", true);
        assertEquals(MIC, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        tap(a, "Notifications", true);
        assertEquals(NOTIF, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        ShadowSettings.setCanDrawOverlays(true);
        sys.grantPermissions(MIC, NOTIF);
        a.onRequestPermissionsResult(2, null, null);
        assertEquals(4, texts(a).split("✓ Allowed").length);
    }

    @Test
    public void extrasToggleAndAddToNotesOnlyWhenOnAndAllowed() {
        usageAccess(AppOpsManager.MODE_ERRORED);
        MainActivity a = main();
        tap(a, "Apps used", false);
        assertEquals("android.settings.USAGE_ACCESS_SETTINGS", sys.getNextStartedActivity().getAction());
        tap(a, "Show taps (developer options)", true);
        assertEquals("android.settings.APPLICATION_DEVELOPMENT_SETTINGS", sys.getNextStartedActivity().getAction());
        tap(a, "Location", false);
        assertEquals(2, shadowOf(a).getLastRequestedPermission().requestedPermissions.length);
        assertTrue(texts(main()).matches(".*Allow usage access.*Allow location.*"));   // kept over a restart
        JSONObject n = record(() -> {});
        assertFalse(n.has("apps") || n.has("location"));

        usageAccess(AppOpsManager.MODE_ALLOWED);
        sys.grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        Location l = new Location("gps");
        l.setLatitude(30.5);
        n = record(() -> {   // what the phone reports meanwhile
            shadowOf(app.getSystemService(android.app.usage.UsageStatsManager.class)).addEvent("a.b", System.currentTimeMillis(), 1);
            shadowOf(RecordService.self.getSystemService(LocationManager.class)).setLastKnownLocation("gps", l);
        });
        assertEquals("[\"a.b\"] 30.5,0.0", n.opt("apps") + " " + n.opt("location"));
        Extras.setApps(app, false);
        Extras.setLocation(app, false);
        n = record(() -> {});
        assertFalse(n.has("apps") || n.has("location"));
    }

    @Test
    public void bubbleShowsAndHidesOnlyAfterSetup() {
        MainActivity a = main();
        tap(a, "Show bubble", false);
        assertEquals("Finish setup first", ShadowToast.getTextOfLatestToast());
        assertNull(sys.getNextStartedService());
        ShadowSettings.setCanDrawOverlays(true);
        sys.grantPermissions(MIC);
        tap(a, "Show bubble", false);
        ServiceController<BubbleService> b = buildService(BubbleService.class, sys.getNextStartedService()).create();
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
        assertEquals("Start|", texts(bubble()));
        idle(300);
        tap(a, "Hide bubble", false);
        assertNotNull(sys.getNextStoppedService());
        b.destroy();
        idle(300);
        assertNull(bubble());
        assertTrue(texts(a).contains("Show bubble|"));
    }

    @Test
    public void recordFromTheBubbleMarkTwiceAndStop() {
        sys.grantPermissions(MIC);
        ServiceController<BubbleService> b = buildService(BubbleService.class).create();
        tap(bubble(), "Start", false);
        StartActivity s = buildActivity(StartActivity.class, sys.getNextStartedActivity()).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(s).receiveResult(shadowOf(s).getNextStartedActivityForResult().intent, -1, consent());
        buildService(RecordService.class, sys.getNextStartedService()).create().startCommand(0, 0);
        assertEquals(2, shadowOf(app.getSystemService(NotificationManager.class)).size());
        idle(5_000);
        tap(bubble(), "Mark", false);
        idle(67_000);
        tap(bubble(), "Mark", false);
        idle(1_000);
        tap(bubble(), "Stop", false);
        assertEquals("Start|", texts(bubble()));
        Intent done = sys.getNextStartedActivity();
        JSONObject n = Store.readNotes(new File(done.getStringExtra("file")));
        assertEquals("DoneActivity [5,72] 73", done.getComponent().getShortClassName().substring(1) + " " + n.opt("marks") + " " + n.opt("secs"));
        b.destroy();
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
        assertTrue(texts(d).contains("Recording saved|2 min\nMarks: 0:03, 1:05|Interwoven|Salati|Question|Other|"
                + "Pick a topic, then send.|Send|▶ Play|Delete|"));
        tap(d, "Question", false);
        assertEquals("Question", Store.readNotes(f).opt("tag"));
        assertEquals(Ui.IVORY, tap(d, "Question", false).getCurrentTextColor());
        tap(d, "Delete", false);
        assertTrue(d.isFinishing() && Store.videos(app).isEmpty() && !new File(app.getFilesDir(), "rec/1.json").exists());
    }

    @Test
    public void recordingsListNewestFirstWithSendPlayDelete() throws Exception {
        rec("old", 1_000, "broken");
        File f = rec("new", 2_000, "{\"tag\":\"Q\",\"secs\":30,\"marks\":[7],\"apps\":[\"a.b\",\"c\"],\"location\":\"1,2\"}");
        MainActivity a = main();
        String sum = "Q\n1 min\nMarks: 0:07\na.b, c\n1,2";
        assertTrue(texts(a).matches(".*Recordings\\|[^|]+\\|" + sum + "\\|Send.*Delete\\|[^|]+\\|\\|Send.*"));
        tap(a, "Send", false);
        Intent send = sys.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://fyi.interwoven.recorder.files/rec/new.mp4 " + sum,
                send.getParcelableExtra(Intent.EXTRA_STREAM) + " " + send.getStringExtra(Intent.EXTRA_TEXT));
        tap(a, "▶ Play", false);
        assertEquals("video/mp4", sys.getNextStartedActivity().getType());
        tap(a, "Delete", false);
        assertFalse(f.exists());
        tap(a, "Delete", false);
        assertTrue(texts(a).contains("No recordings yet|"));
    }

    /** MainActivity resumed in a new process, once the update check is over. */
    Intent update() throws Exception {
        Updater.checked = false;
        main();
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("update")) t.join();
        idle(0);
        return sys.getNextStartedActivity();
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
