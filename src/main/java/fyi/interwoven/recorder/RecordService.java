/*
 * Records the screen and microphone to an MP4 file inside a foreground service, using the capture
 * consent passed on by StartActivity. onStartCommand sets up the projection, recorder and virtual
 * display, then starts recording. mark appends timestamps, and stop finalizes the file, writes the
 * notes and opens DoneActivity. The static running and self fields tell the bubble which buttons
 * to show and where to send mark and stop; end resets them and releases everything on both success
 * and failure.
 */
package fyi.interwoven.recorder;

import android.app.*;
import android.content.*;
import android.media.*;
import android.media.MediaRecorder.*;
import android.media.projection.*;
import android.os.*;
import android.widget.Toast;

import java.io.File;

import org.json.*;

public class RecordService extends Service {
    static boolean running;
    static RecordService self;
    private final MediaRecorder rec = new MediaRecorder();
    private final JSONArray marks = new JSONArray();
    private MediaProjection projection;
    private File file;
    /**
     * started uses elapsed realtime for the duration and mark offsets, so clock changes do not
     * affect them; startedAt is wall-clock time for the notes and the usage query.
     */
    private long started, startedAt;

    @Override
    protected void attachBaseContext(Context base) { super.attachBaseContext(Lang.wrap(base)); }

    @Override
    public int onStartCommand(Intent i, int flags, int id) {
        BubbleService.foreground(this, 2, R.string.channel_rec, R.string.recording, R.string.recording_text);
        file = Store.newVideo(this);
        try {
            projection = getSystemService(MediaProjectionManager.class).getMediaProjection(Activity.RESULT_OK, i.getParcelableExtra("consent"));
            // Android wants it first.
            projection.registerCallback(new MediaProjection.Callback() { public void onStop() { stop(); } }, null);
            var m = getResources().getDisplayMetrics();
            rec.setAudioSource(AudioSource.MIC); rec.setVideoSource(VideoSource.SURFACE);
            rec.setOutputFormat(OutputFormat.MPEG_4); rec.setOutputFile(file);
            rec.setVideoEncoder(VideoEncoder.H264); rec.setAudioEncoder(AudioEncoder.AAC);
            // The video size equals the display size in pixels. prepare must run before
            // getSurface, which the virtual display below mirrors into at the same size and
            // density.
            rec.setVideoSize(m.widthPixels, m.heightPixels); rec.prepare();
            projection.createVirtualDisplay("rec", m.widthPixels, m.heightPixels, m.densityDpi,
                    android.hardware.display.DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, rec.getSurface(), null, null);
            rec.start();
            started = SystemClock.elapsedRealtime(); startedAt = System.currentTimeMillis(); running = true; self = this;
            BubbleService.redraw();
        } catch (Exception e) { end(true); }
        return START_NOT_STICKY;
    }

    void mark() {
        // Stores whole seconds since the start, rounded down, so 65.9 s stores 65.
        marks.put((SystemClock.elapsedRealtime() - started) / 1000);
        Toast.makeText(this, R.string.marked, Toast.LENGTH_SHORT).show();
    }

    void stop() {
        // Ignores a repeated call, such as the projection's onStop firing after end has already
        // cleared self.
        if (self != this) return;
        try {
            rec.stop();
            JSONObject notes = new JSONObject().put("time", startedAt)
                    .put("secs", (SystemClock.elapsedRealtime() - started) / 1000).put("marks", marks);
            Extras.addTo(this, notes, startedAt);
            Store.writeNotes(file, notes);
            end(false);
            startActivity(new Intent(this, DoneActivity.class).putExtra("file", file.getPath()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) { end(true); }
    }

    private void end(boolean failed) {
        if (failed) { Toast.makeText(this, R.string.failed, Toast.LENGTH_LONG).show(); Store.delete(file); }
        running = false; self = null;
        rec.release();
        if (projection != null) projection.stop();
        stopSelf();
        BubbleService.redraw();
    }

    @Override
    public IBinder onBind(Intent i) { return null; }
}
