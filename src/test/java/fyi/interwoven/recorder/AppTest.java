package fyi.interwoven.recorder;

import static org.junit.Assert.*;
import static org.robolectric.Robolectric.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.location.*;
import android.os.*;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    static final String MIC = "android.permission.RECORD_AUDIO";
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowApplication sys = shadowOf(app);

    static View root(Object o) { return o instanceof Activity ? ((Activity) o).getWindow().getDecorView() : (View) o; }

    static String text(Object o) { return shadowOf(root(o)).innerText(); }

    /** Taps the n-th view whose text holds s. */
    static void tap(Object o, String s, int n) {
        ArrayList<View> l = new ArrayList<>();
        root(o).findViewsWithText(l, s, View.FIND_VIEWS_WITH_TEXT);
        l.get(n).performClick();
    }

    static void idle(long ms) { ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS); }

    static MainActivity main() { return buildActivity(MainActivity.class).setup().get(); }

    Intent next() { return sys.getNextStartedActivity(); }

    /** Screen-capture consent that carries the tests' stand-in for the phone's capture. */
    static Intent consent() {
        Binder b = new Binder();
        b.attachInterface(new android.media.projection.IMediaProjection.Default(), "android.media.projection.IMediaProjection");
        Bundle x = new Bundle();
        x.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", b);
        return new Intent().putExtras(x);
    }

    /** A recording put in the store by hand; the longer the name, the newer. */
    File rec(String name, String notes) throws Exception {
        File f = new File(app.getFilesDir(), "rec/" + name + ".mp4");
        f.getParentFile().mkdirs(); f.createNewFile(); f.setLastModified(name.length());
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
    public void start() {
        assertTrue(text(main()).matches("Screen recorder v0.1 .* Language English العربية Setup .* Add to notes .*"
                + " Show bubble Recordings No recordings yet .*"));
    }

    @Test
    public void languageSwitch() {
        ServiceController<BubbleService> b = buildService(BubbleService.class).create();
        MainActivity a = main();
        tap(a, "English", 0);   // the current one
        assertNull(sys.getNextStoppedService());
        tap(a, "العربية", 0);
        idle(400);
        assertTrue(sys.getNextStoppedService() != null && sys.getNextStartedService() != null);   // the bubble, re-shown
        assertTrue(text(main()).startsWith("مسجل الشاشة"));
        b.destroy();
    }

    @Test
    public void setupSteps() {
        MainActivity a = main();
        tap(a, "Allow", 0);
        assertEquals("package:fyi.interwoven.recorder", next().getDataString());
        ShadowSettings.setCanDrawOverlays(true);
        for (int i = 1; i < 3; i++) {   // microphone, notifications
            tap(a, "Allow", i);
            sys.grantPermissions(shadowOf(a).getLastRequestedPermission().requestedPermissions);
        }
        a.onRequestPermissionsResult(2, null, null);
        assertTrue(text(a).contains("apps ✓ Allowed Microphone ✓ Allowed Notifications ✓ Allowed"));
    }

    /** Records with RecordService as the consent starts it, while the phone reports an app and a place. */
    String extras() {
        buildService(RecordService.class, new Intent().putExtra("consent", consent())).create().startCommand(0, 0);
        shadowOf(app.getSystemService(android.app.usage.UsageStatsManager.class)).addEvent("a.b", System.currentTimeMillis(), 1);
        shadowOf(RecordService.self.getSystemService(LocationManager.class)).setLastKnownLocation("passive", new Location(""));
        RecordService.self.stop();
        JSONObject n = Store.readNotes(new File(next().getStringExtra("file")));
        return n.opt("apps") + " " + n.opt("location");
    }

    @Test
    public void extrasGoToTheNotesOnlyWhenOnAndAllowed() {
        usageAccess(AppOpsManager.MODE_IGNORED);
        MainActivity a = main();
        tap(a, "Apps used", 0);
        assertEquals("android.settings.USAGE_ACCESS_SETTINGS", next().getAction());
        tap(a, "Location", 0);
        assertTrue(text(main()).matches(".*Allow usage access .* Allow location .*"));
        assertEquals("null null", extras());
        usageAccess(AppOpsManager.MODE_ALLOWED);
        sys.grantPermissions(shadowOf(a).getLastRequestedPermission().requestedPermissions);
        assertEquals("[\"a.b\"] 0.0,0.0", extras());
    }

    @Test
    public void bubbleShowAndHide() {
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
    }

    @Test
    public void recordMarkStop() {
        sys.grantPermissions(MIC);
        ServiceController<BubbleService> b = buildService(BubbleService.class).create();
        tap(b.get().bubble, "Start", 0);
        StartActivity s = buildActivity(StartActivity.class, next()).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(s).receiveResult(shadowOf(s).getNextStartedActivityForResult().intent, -1, consent());
        buildService(RecordService.class, sys.getNextStartedService()).create().startCommand(0, 0);
        idle(5_000);
        tap(b.get().bubble, "Mark", 0);
        idle(67_000);
        tap(b.get().bubble, "Mark", 0);
        tap(b.get().bubble, "Stop", 0);
        assertEquals("[5,72]", Store.readNotes(new File(next().getStringExtra("file"))).opt("marks").toString());
        b.destroy();
    }

    @Test
    public void consentWithoutProjectionFails() {
        buildService(RecordService.class, new Intent().putExtra("consent", new Intent())).create().startCommand(0, 0);
        assertEquals("Recording failed", ShadowToast.getTextOfLatestToast());
        assertTrue(!RecordService.running && Store.videos(app).isEmpty());
    }

    @Test
    public void doneScreen() throws Exception {
        File f = rec("1", "{\"secs\":95,\"marks\":[3,65]}");
        DoneActivity d = buildActivity(DoneActivity.class, new Intent().putExtra("file", f.getPath())).setup().get();
        tap(d, "Question", 0);
        assertTrue(text(d).contains("Recording saved Question\n2 min\nMarks: 0:03, 1:05 Interwoven Salati Question Other"
                + " Pick a topic, then send. Send ▶ Play Delete"));
        tap(d, "Delete", 0);
        assertTrue(d.isFinishing() && !f.exists() && Store.readNotes(f).length() == 0);
    }

    @Test
    public void recordingsList() throws Exception {
        rec("1", "broken");
        rec("22", "{\"tag\":\"Q\",\"secs\":30,\"marks\":[7],\"apps\":[\"a.b\",\"c\"],\"location\":\"1,2\"}");
        MainActivity a = main();
        String sum = "Q\n1 min\nMarks: 0:07\na.b, c\n1,2";
        assertTrue(text(a).matches("(?s).* Recordings [^\n]+M " + sum + " Send ▶ Play Delete [^\n]+M Send .*"));
        tap(a, "Send", 1);   // 0 is the intro
        Intent send = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://fyi.interwoven.recorder.files/rec/22.mp4 " + sum,
                send.getParcelableExtra(Intent.EXTRA_STREAM) + " " + send.getStringExtra(Intent.EXTRA_TEXT));
        tap(a, "Play", 0);
        assertEquals("video/mp4", next().getType());
        tap(a, "Delete", 0);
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
    public void autoUpdate() throws Exception {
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
