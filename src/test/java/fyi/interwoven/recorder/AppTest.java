package fyi.interwoven.recorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.location.*;
import android.media.projection.IMediaProjection;
import android.os.*;
import android.provider.Settings;
import android.view.*;
import android.widget.*;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

/** The app's jobs, driven as Android would drive them; the test stands for the system and the user. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    static final String MIC = "android.permission.RECORD_AUDIO";
    final Application app = RuntimeEnvironment.getApplication();

    /** FileProvider caches the folders of the first test that asked it, in a static map. */
    @Before
    public void forgetFileProviderFolders() throws Exception {
        java.lang.reflect.Field f = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        f.setAccessible(true);
        ((Map<?, ?>) f.get(null)).clear();
    }

    static List<TextView> views(Object o) {
        View v = o instanceof Activity ? ((Activity) o).getWindow().getDecorView() : (View) o;
        List<TextView> l = new ArrayList<>();
        if (v instanceof TextView) l.add((TextView) v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            l.addAll(views(((ViewGroup) v).getChildAt(i)));
        return l;
    }

    /** Every text on screen, each followed by "|". */
    static String texts(Object o) {
        String s = "";
        for (TextView t : views(o)) s += t.getText() + "|";
        return s;
    }

    static TextView click(Object o, String text) {
        for (TextView t : views(o)) if (t.getText().toString().equals(text) && (t.performClick() || true)) return t;
        throw new AssertionError(text);
    }

    /** Taps Allow in the setup row named label. */
    static void allow(Activity a, String label) {
        for (TextView t : views(a)) if (t.getText().toString().equals(label)) ((ViewGroup) t.getParent()).getChildAt(1).performClick();
    }

    static void idle(long ms) { ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS); }

    Intent next() { return shadowOf(app).getNextStartedActivity(); }

    static MainActivity main() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    View bubble() {
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews())
            if (((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) return v;
        return null;
    }

    /** A consent result whose projection is the tests' stand-in for the phone's screen capture. */
    static Intent consent() {
        Binder b = new Binder();
        b.attachInterface(new IMediaProjection.Default(), "android.media.projection.IMediaProjection");
        Bundle x = new Bundle();
        x.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", b);
        return new Intent().putExtras(x);
    }

    /** Records with RecordService as StartActivity starts it, runs during, stops; the notes written. */
    JSONObject record(Runnable during) {
        Robolectric.buildService(RecordService.class, new Intent().putExtra("consent", consent())).create().startCommand(0, 0);
        during.run();
        RecordService.self.stop();
        return Store.readNotes(new File(next().getStringExtra("file")));
    }

    /** A recording put in the store by hand. */
    File rec(String name, long modified, String notes) throws Exception {
        File f = new File(app.getFilesDir(), "rec/" + name + ".mp4");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[]{1});
        Files.write(new File(app.getFilesDir(), "rec/" + name + ".json").toPath(), notes.getBytes());
        f.setLastModified(modified);
        return f;
    }

    void usageAccess(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void startShowsAllCards() {
        assertTrue(texts(main()).matches("Screen recorder\\|v0.1\\|Record .*Language.*Setup.*Add to notes.*"
                + "Show bubble\\|Recordings\\|No recordings yet\\|.*"));
    }

    @Test
    public void languageSwitchRecreatesInArabicAndReshowsBubble() throws Exception {
        File f = rec("1", 1_700_000_000_000L, "{}");
        ServiceController<BubbleService> bubble = Robolectric.buildService(BubbleService.class).create();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        click(c.get(), "English");
        assertNull(shadowOf(app).getNextStoppedService());
        click(c.get(), "العربية");
        assertEquals("ar", Lang.current(app));
        assertNotNull(shadowOf(app).getNextStoppedService());
        idle(400);
        assertEquals(BubbleService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(texts(c.get()).contains("مسجل الشاشة|"));
        assertTrue(texts(c.get()).contains(java.text.DateFormat.getDateTimeInstance(2, 3, new Locale("ar", "EG"))
                .format(new Date(f.lastModified()))));
        click(c.get(), "English");
        idle(400);
        assertTrue(texts(c.get()).contains("Screen recorder|"));
        bubble.destroy();
    }

    @Test
    public void setupStepsAskThenShowAllowed() {
        MainActivity a = main();
        allow(a, "Show over other apps");
        Intent i = next();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION + " package:fyi.interwoven.recorder",
                i.getAction() + " " + i.getDataString());
        allow(a, "Microphone");
        assertEquals(MIC, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        allow(a, "Notifications");
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(MIC, "android.permission.POST_NOTIFICATIONS");
        a.onRequestPermissionsResult(2, new String[0], new int[0]);
        assertEquals(4, texts(a).split("✓ Allowed").length);
    }

    @Test
    public void extrasToggleAndAddToNotesOnlyWhenOnAndAllowed() throws Exception {
        usageAccess(AppOpsManager.MODE_ERRORED);
        MainActivity a = main();
        click(a, "Apps used");
        assertTrue(Extras.appsOn(app));
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, next().getAction());
        allow(a, "Show taps (developer options)");
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, next().getAction());
        click(a, "Location");
        assertTrue(Extras.locationOn(app));
        assertEquals(2, shadowOf(a).getLastRequestedPermission().requestedPermissions.length);
        assertTrue(texts(a).matches(".*Allow usage access.*Allow location.*"));
        JSONObject n = record(() -> {});
        assertFalse(n.has("apps") || n.has("location"));

        usageAccess(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        Location l = new Location("gps");
        l.setLatitude(30.5);
        l.setLongitude(31.25);
        n = record(() -> {   // the apps used and the place, as the phone reports them meanwhile
            shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent("com.example.chat", System.currentTimeMillis(), 1);
            shadowOf(RecordService.self.getSystemService(LocationManager.class)).setLastKnownLocation("gps", l);
        });
        assertEquals("[\"com.example.chat\"] 30.5,31.25", n.get("apps") + " " + n.get("location"));

        Extras.setApps(app, false);
        Extras.setLocation(app, false);
        n = record(() -> {});
        assertFalse(n.has("apps") || n.has("location"));
    }

    @Test
    public void bubbleShowsAndHidesOnlyAfterSetup() {
        MainActivity a = main();
        click(a, "Show bubble");
        assertEquals("Finish setup first", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(MIC);
        click(a, "Show bubble");
        ServiceController<BubbleService> b = Robolectric.buildService(BubbleService.class, shadowOf(app).getNextStartedService()).create();
        assertTrue(BubbleService.isOn());
        assertEquals("Bubble is on", shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0)
                .extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Start|", texts(bubble()));
        idle(300);
        click(a, "Hide bubble");
        assertNotNull(shadowOf(app).getNextStoppedService());
        b.destroy();
        idle(300);
        assertFalse(BubbleService.isOn());
        assertNull(bubble());
        assertTrue(texts(a).contains("Show bubble|"));
    }

    @Test
    public void recordFromTheBubbleMarkTwiceAndStop() throws Exception {
        shadowOf(app).grantPermissions(MIC);
        ServiceController<BubbleService> b = Robolectric.buildService(BubbleService.class).create();
        click(bubble(), "Start");
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class, next()).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(start.get()).receiveResult(shadowOf(start.get()).getNextStartedActivityForResult().intent, -1, consent());
        Robolectric.buildService(RecordService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 0);
        assertTrue(RecordService.running);
        assertEquals(2, shadowOf(app.getSystemService(NotificationManager.class)).size());
        idle(5_000);
        click(bubble(), "Mark");
        idle(67_000);
        click(bubble(), "Mark");
        assertEquals("Marked", ShadowToast.getTextOfLatestToast());
        idle(1_000);
        click(bubble(), "Stop");
        assertFalse(RecordService.running);
        assertEquals("Start|", texts(bubble()));
        Intent done = next();
        assertEquals(DoneActivity.class.getName(), done.getComponent().getClassName());
        JSONObject n = Store.readNotes(new File(done.getStringExtra("file")));
        assertEquals("[5,72] 73", n.get("marks") + " " + n.get("secs"));
        b.destroy();
    }

    @Test
    public void consentWithoutProjectionFailsAndLeavesNoFile() {
        Robolectric.buildService(RecordService.class, new Intent().putExtra("consent", new Intent())).create().startCommand(0, 0);
        assertEquals("Recording failed", ShadowToast.getTextOfLatestToast());
        assertFalse(RecordService.running);
        assertTrue(Store.videos(app).isEmpty());
    }

    @Test
    public void doneScreenTagsAndDeletes() throws Exception {
        File f = rec("1", 1_000, "{\"secs\":95,\"marks\":[3,65]}");
        DoneActivity d = Robolectric.buildActivity(DoneActivity.class, new Intent().putExtra("file", f.getPath())).setup().get();
        assertTrue(texts(d).contains("Recording saved|2 min\nMarks: 0:03, 1:05|Interwoven|Salati|Question|Other|"
                + "Pick a topic, then send.|Send|▶ Play|Delete|"));
        click(d, "Question");
        assertEquals("Question", Store.readNotes(f).get("tag"));
        assertEquals(Ui.IVORY, click(d, "Question").getCurrentTextColor());
        click(d, "Delete");
        assertFalse(f.exists() || new File(app.getFilesDir(), "rec/1.json").exists());
        assertTrue(d.isFinishing());
    }

    @Test
    public void recordingsListNewestFirstWithSendPlayDelete() throws Exception {
        rec("old", 1_000_000, "not json");
        File f = rec("new", 2_000_000, "{\"tag\":\"Other\",\"secs\":30,\"marks\":[7],\"apps\":[\"a.b\",\"c.d\"],"
                + "\"location\":\"1.5,2.5\"}");
        MainActivity a = main();
        String sum = "Other\n1 min\nMarks: 0:07\na.b, c.d\n1.5,2.5";
        assertTrue(texts(a).matches(".*Recordings\\|[^|]+\\|" + sum + "\\|Send.*Delete\\|[^|]+\\|\\|Send.*"));
        click(a, "Send");
        Intent send = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " content://fyi.interwoven.recorder.files/rec/new.mp4 " + sum, send.getAction()
                + " " + send.getParcelableExtra(Intent.EXTRA_STREAM) + " " + send.getStringExtra(Intent.EXTRA_TEXT));
        click(a, "▶ Play");
        Intent play = next();
        assertEquals("android.intent.action.VIEW video/mp4", play.getAction() + " " + play.getType());
        click(a, "Delete");
        assertFalse(f.exists());
        assertEquals(1, Store.videos(app).size());
        click(a, "Delete");
        assertTrue(texts(a).contains("No recordings yet|"));
    }

    /** Resumes MainActivity afresh in this process and waits for the update check. */
    Intent update() throws Exception {
        Updater.checked = false;
        main();
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("update")) t.join();
        idle(0);
        return next();
    }

    @Test
    public void autoUpdateInstallsOnlyANewerBuild() throws Exception {
        Path stubs = Paths.get("stubs/update");
        String[] build = {new String(Files.readAllBytes(stubs.resolve("build")))};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String name = x.getRequestURI().getPath().substring(1);
            byte[] body = name.equals("build") ? build[0].getBytes() : Files.readAllBytes(stubs.resolve(name));
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        Updater.base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Intent i = update();
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertArrayEquals(Files.readAllBytes(stubs.resolve("recorder.apk")),
                app.getContentResolver().openInputStream(i.getData()).readAllBytes());
        build[0] = "1";
        assertNull(update());
        server.stop(0);
        assertNull(update());
    }
}
