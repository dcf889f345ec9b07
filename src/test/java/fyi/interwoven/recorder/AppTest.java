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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

/** The app's jobs, driven as Android would, with the test acting for the system and the user. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    static final String MIC = "android.permission.RECORD_AUDIO";
    final Application app = RuntimeEnvironment.getApplication();

    static List<View> views(View v) {
        List<View> l = new ArrayList<>(List.of(v));
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            l.addAll(views(((ViewGroup) v).getChildAt(i)));
        return l;
    }

    static List<String> texts(Object o) {
        List<String> l = new ArrayList<>();
        for (View v : views(o instanceof Activity ? ((Activity) o).getWindow().getDecorView() : (View) o))
            if (v instanceof TextView) l.add(((TextView) v).getText().toString());
        return l;
    }

    static View find(Object o, String text) {
        View root = o instanceof Activity ? ((Activity) o).getWindow().getDecorView() : (View) o;
        for (View v : views(root)) if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        throw new AssertionError(text);
    }

    /** The Allow chip in the setup row named label. */
    static View allow(Activity a, String label) { return ((ViewGroup) find(a, label).getParent()).getChildAt(1); }

    static void idle(long ms) { ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS); }

    MainActivity main() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    View bubble() {
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews())
            if (((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
                return v;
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

    /** Records through RecordService as the consent starts it and stops it; the notes of the result. */
    JSONObject record(Runnable during) {
        Robolectric.buildService(RecordService.class, new Intent().putExtra("consent", consent())).create().startCommand(0, 0);
        during.run();
        RecordService.self.stop();
        return Store.readNotes(new File(shadowOf(app).getNextStartedActivity().getStringExtra("file")));
    }

    File rec(String name, long modified, String notes) throws Exception {
        File f = new File(app.getFilesDir(), "rec/" + name + ".mp4");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[]{1});
        Files.write(new File(app.getFilesDir(), "rec/" + name + ".json").toPath(), notes.getBytes());
        f.setLastModified(modified);
        return f;
    }

    @Test
    public void startShowsAllCards() {
        assertTrue(texts(main()).containsAll(List.of("Screen recorder", "v0.1", "Language", "Setup", "Add to notes",
                "Show bubble", "Recordings", "No recordings yet")));
    }

    @Test
    public void languageSwitchRecreatesInArabicAndReshowsBubble() throws Exception {
        File f = rec("1", 1_700_000_000_000L, "{}");
        ServiceController<BubbleService> bubble = Robolectric.buildService(BubbleService.class).create();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        find(c.get(), "English").performClick();
        assertNull(shadowOf(app).getNextStoppedService());
        find(c.get(), "العربية").performClick();
        assertEquals("ar", Lang.current(app));
        assertNotNull(shadowOf(app).getNextStoppedService());
        idle(400);
        assertEquals(BubbleService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(texts(c.get()).containsAll(List.of("مسجل الشاشة", java.text.DateFormat.getDateTimeInstance(2, 3,
                new Locale("ar", "EG")).format(new Date(f.lastModified())))));
        find(c.get(), "English").performClick();
        idle(400);
        assertTrue(texts(c.get()).contains("Screen recorder"));
        bubble.destroy();
    }

    @Test
    public void setupStepsAskThenShowAllowed() {
        MainActivity a = main();
        allow(a, "Show over other apps").performClick();
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, i.getAction());
        assertEquals("package:fyi.interwoven.recorder", i.getDataString());
        allow(a, "Microphone").performClick();
        assertArrayEquals(new String[]{MIC}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        allow(a, "Notifications").performClick();
        assertArrayEquals(new String[]{"android.permission.POST_NOTIFICATIONS"},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(MIC, "android.permission.POST_NOTIFICATIONS");
        a.onRequestPermissionsResult(2, new String[0], new int[0]);
        assertEquals(3, Collections.frequency(texts(a), "✓ Allowed"));
    }

    void usageAccess(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void extrasToggleAndAddToNotesOnlyWhenOnAndAllowed() throws Exception {
        usageAccess(AppOpsManager.MODE_ERRORED);
        MainActivity a = main();
        find(a, "Apps used").performClick();
        assertTrue(Extras.appsOn(app));
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        allow(a, "Show taps (developer options)").performClick();
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        find(a, "Location").performClick();
        assertTrue(Extras.locationOn(app));
        assertEquals(2, shadowOf(a).getLastRequestedPermission().requestedPermissions.length);
        assertTrue(texts(a).containsAll(List.of("Allow usage access", "Allow location")));
        JSONObject n = record(() -> {});
        assertFalse(n.has("apps") || n.has("location"));

        usageAccess(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        Location l = new Location("gps");
        l.setLatitude(30.5);
        l.setLongitude(31.25);
        n = record(() -> {   // the apps used and the place, as the phone reports them during the recording
            shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent("com.example.chat", System.currentTimeMillis(), 1);
            shadowOf(RecordService.self.getSystemService(LocationManager.class)).setLastKnownLocation("gps", l);
        });
        assertEquals("[\"com.example.chat\"]", n.get("apps").toString());
        assertEquals("30.5,31.25", n.get("location"));

        Extras.setApps(app, false);
        Extras.setLocation(app, false);
        n = record(() -> {});
        assertFalse(n.has("apps") || n.has("location"));
    }
}
