/*
 * Robolectric tests that drive the app through its visible text. They tap views by label, follow
 * the activities and services that get started, and check rendered text, toasts and stored notes.
 * record runs one full recording through the bubble, the consent dialog and RecordService, and
 * returns the notes that were written.
 */
package fyi.interwoven.recorder;

import static org.junit.Assert.*;
import static org.robolectric.Robolectric.*;
import static org.robolectric.Shadows.*;

import android.app.*;
import android.content.Intent;
import android.view.View;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowApplication sys = shadowOf(app);

    /**
     * Accepts either an activity or a bare view, such as the bubble layout.
     */
    static View root(Object o) { return o instanceof Activity a ? a.getWindow().getDecorView() : (View) o; }

    static String text(Object o) { return shadowOf(root(o)).innerText(); }

    /**
     * n picks one of several matches, since more than one view can share a label such as Allow or
     * Delete.
     */
    static void tap(Object o, String s, int n) {
        var l = new java.util.ArrayList<View>();
        root(o).findViewsWithText(l, s, View.FIND_VIEWS_WITH_TEXT);
        l.get(n).performClick();
    }

    static MainActivity main() { return buildActivity(MainActivity.class).setup().get(); }

    /**
     * Pops the next started activity intent, so each call consumes one.
     */
    Intent next() { return sys.getNextStartedActivity(); }

    JSONObject record() {
        var capture = new android.os.Binder();
        // Packed into the consent result so that getMediaProjection can build a projection from
        // it.
        capture.attachInterface(new android.media.projection.IMediaProjection.Default(), "android.media.projection.IMediaProjection");
        ShadowSettings.setCanDrawOverlays(true);
        sys.grantPermissions("android.permission.RECORD_AUDIO");
        tap(main(), "Show bubble", 0);
        var service = buildService(BubbleService.class, sys.getNextStartedService()).create();
        var bubble = service.get().bubble;
        assertTrue(bubble.isAttachedToWindow());
        tap(bubble, "Start", 0);
        var start = buildActivity(StartActivity.class, next()).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(start).receiveResult(shadowOf(start).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", capture));
        // The intent popped here is the one StartActivity started with the consent extra.
        buildService(RecordService.class, sys.getNextStartedService()).create().startCommand(0, 0);
        // Advancing the clock 65 s makes the stored mark 65.
        ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(65));
        tap(bubble, "Mark", 0);
        tap(bubble, "Stop", 0);
        // Destroying the bubble clears its static instance, which bubbleShowAndHide checks.
        service.destroy();
        return Store.readNotes(new File(next().getStringExtra("file")));
    }

    @Test
    public void start() {
        assertTrue(text(main()).matches("Screen recorder v0.1 .* Language .* Setup .* Show bubble Recordings No recordings.*"));
    }

    @Test
    public void languageSwitch() {
        tap(main(), "العربية", 0);
        assertTrue(text(main()).startsWith("مسجل الشاشة"));
    }

    @Test
    public void setupSteps() {
        var a = main();
        tap(a, "Allow", 1);
        sys.grantPermissions(shadowOf(a).getLastRequestedPermission().requestedPermissions);
        a.onRequestPermissionsResult(1, null, null);
        assertTrue(text(a).contains("Microphone ✓ Allowed"));
    }

    @Test
    public void extrasInTheNotesOnlyWhenAllowed() {
        tap(main(), "Apps used", 0);
        tap(main(), "Location", 0);
        var notes = record();
        // Location permission is never granted here, so only the apps list can appear even with
        // both switches on.
        assertTrue(notes.has("apps") && !notes.has("location"));
    }

    @Test
    public void bubbleShowAndHide() {
        record();
        assertFalse(BubbleService.isOn());
    }

    @Test
    public void recordMarkStop() {
        assertEquals("[65]", record().opt("marks").toString());
        // An intent without consent makes setup fail, which produces the failure toast.
        buildService(RecordService.class, new Intent()).create().startCommand(0, 0);
        assertEquals("Recording failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void doneScreen() {
        var f = Store.newVideo(app);
        var done = buildActivity(DoneActivity.class, new Intent().putExtra("file", f.getPath())).setup().get();
        tap(done, "Question", 0);
        assertEquals("Question", Store.readNotes(f).opt("tag"));
        tap(done, "Delete", 0);
        // After deletion the notes read as an empty object.
        assertEquals(0, Store.readNotes(f).length());
    }

    @Test
    public void recordingsList() throws Exception {
        var f = Store.newVideo(app);
        f.createNewFile();
        // The notes hold only marks, so the summary is just the marks line, shown as 0:07.
        Store.writeNotes(f, new JSONObject("{marks:[7]}"));
        var a = main();
        assertTrue(text(a).contains("Marks: 0:07 Send"));
        tap(a, "Delete", 0);
        assertTrue(text(a).contains("No recordings yet"));
    }

    @Test
    public void autoUpdate() throws Exception {
        // Points the updater at local stub files and resets checked so the check runs again in
        // this process.
        Updater.base = "file:stubs/update/";
        Updater.checked = false;
        main();
        // Waits for the download thread to finish before running the queued UI work.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("update")) t.join();
        ShadowLooper.idleMainLooper();
        assertEquals("application/vnd.android.package-archive", next().getType());
    }
}
