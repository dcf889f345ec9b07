package fyi.interwoven.recorder;

import static org.junit.Assert.*;
import static org.robolectric.Robolectric.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.location.*;
import android.os.*;
import android.view.View;

import java.io.File;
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

    static MainActivity main() { return buildActivity(MainActivity.class).setup().get(); }

    Intent next() { return sys.getNextStartedActivity(); }

    /** Records from the bubble, marking at 1:05, with the tests' stand-in for the phone's screen capture. */
    JSONObject record(Runnable during) {
        Binder capture = new Binder();
        capture.attachInterface(new android.media.projection.IMediaProjection.Default(), "android.media.projection.IMediaProjection");
        Bundle consent = new Bundle();
        consent.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", capture);
        sys.grantPermissions("android.permission.RECORD_AUDIO");
        ServiceController<BubbleService> c = buildService(BubbleService.class).create();
        tap(c.get().bubble, "Start", 0);
        StartActivity s = buildActivity(StartActivity.class, next()).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(s).receiveResult(shadowOf(s).getNextStartedActivityForResult().intent, -1, new Intent().putExtras(consent));
        buildService(RecordService.class, sys.getNextStartedService()).create().startCommand(0, 0);
        ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(65));
        during.run();
        tap(c.get().bubble, "Mark", 0);
        tap(c.get().bubble, "Stop", 0);
        c.destroy();
        return Store.readNotes(new File(next().getStringExtra("file")));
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
        assertTrue(text(main()).matches("Screen recorder v0.1 .* Language .* Setup .* Show bubble Recordings No recordings yet .*"));
    }

    @Test
    public void languageSwitch() {
        tap(main(), "العربية", 0);
        assertTrue(text(main()).startsWith("مسجل الشاشة"));
    }

    @Test
    public void setupSteps() {
        MainActivity a = main();
        tap(a, "Allow", 0);
        assertEquals("package:fyi.interwoven.recorder", next().getDataString());
        tap(a, "Allow", 1);
        sys.grantPermissions(shadowOf(a).getLastRequestedPermission().requestedPermissions);
        a.onRequestPermissionsResult(1, null, null);
        assertTrue(text(a).contains("Microphone ✓ Allowed"));
    }

    @Test
    public void extrasInTheNotesOnlyWhenOnAndAllowed() {
        MainActivity a = main();
        tap(a, "Apps used", 0);
        tap(a, "Location", 0);
        assertFalse(record(() -> {}).has("location"));   // not allowed yet
        sys.grantPermissions(shadowOf(a).getLastRequestedPermission().requestedPermissions);
        JSONObject n = record(() -> {   // what the phone reports meanwhile
            shadowOf(app.getSystemService(android.app.usage.UsageStatsManager.class)).addEvent("a.b", System.currentTimeMillis(), 1);
            shadowOf(RecordService.self.getSystemService(LocationManager.class)).setLastKnownLocation("passive", new Location(""));
        });
        assertEquals("[\"a.b\"] 0.0,0.0", n.opt("apps") + " " + n.opt("location"));
    }

    @Test
    public void bubbleShowAndHide() {
        MainActivity a = main();
        ShadowSettings.setCanDrawOverlays(true);
        sys.grantPermissions("android.permission.RECORD_AUDIO");
        tap(a, "Show bubble", 0);
        ServiceController<BubbleService> c = buildService(BubbleService.class, sys.getNextStartedService()).create();
        assertTrue(c.get().bubble.isAttachedToWindow());
        c.destroy();
        assertFalse(c.get().bubble.isAttachedToWindow());
    }

    @Test
    public void recordMarkStop() {
        assertEquals("[65]", record(() -> {}).opt("marks").toString());
    }

    @Test
    public void consentWithoutProjectionFails() {
        buildService(RecordService.class, new Intent()).create().startCommand(0, 0);
        assertEquals("Recording failed", ShadowToast.getTextOfLatestToast());
        assertTrue(Store.videos(app).isEmpty());
    }

    @Test
    public void doneScreen() throws Exception {
        File f = Store.newVideo(app);
        Store.writeNotes(f, new JSONObject());
        DoneActivity d = buildActivity(DoneActivity.class, new Intent().putExtra("file", f.getPath())).setup().get();
        tap(d, "Question", 0);
        assertEquals("Question", Store.readNotes(f).opt("tag"));
        tap(d, "Delete", 0);
        assertEquals(0, Store.readNotes(f).length());
    }

    @Test
    public void recordingsList() throws Exception {
        File f = Store.newVideo(app);
        f.createNewFile();
        Store.writeNotes(f, new JSONObject("{marks:[7]}"));
        MainActivity a = main();
        assertTrue(text(a).contains("Marks: 0:07 Send"));
        tap(a, "Send", 1);   // 0 is the intro
        Intent send = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(f.getName()));
        tap(a, "Delete", 0);
        assertTrue(text(a).contains("No recordings yet"));
    }

    @Test
    public void autoUpdate() throws Exception {
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress(0), 0);
        server.createContext("/", x -> {
            byte[] body = Files.readAllBytes(Paths.get("stubs/update" + x.getRequestURI().getPath()));
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        Updater.base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Updater.checked = false;
        main();
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("update")) t.join();
        ShadowLooper.idleMainLooper();
        assertEquals("application/vnd.android.package-archive", next().getType());
    }
}
