package fyi.interwoven.recorder;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.widget.Toast;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/** Records the screen and the microphone into a new Store file while the user marks moments. */
public class RecordService extends Service {
    static boolean running;
    private static RecordService self;
    private MediaProjection projection;
    private VirtualDisplay display;
    private MediaRecorder rec;
    private File file;
    private long started, startedAt;
    private final JSONArray marks = new JSONArray();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(Lang.wrap(base));
    }

    @Override
    public int onStartCommand(Intent i, int flags, int id) {
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                "rec", getString(R.string.channel_rec), NotificationManager.IMPORTANCE_LOW));
        // The manifest gives this service the mediaProjection type.
        startForeground(2, new Notification.Builder(this, "rec").setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(getString(R.string.recording)).setContentText(getString(R.string.recording_text))
                .build());
        if (running) return START_NOT_STICKY;
        try {
            projection = getSystemService(MediaProjectionManager.class)
                    .getMediaProjection(Activity.RESULT_OK, i.getParcelableExtra("consent"));
            // Android wants the callback before the capture starts; the system ending it ends the recording.
            projection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() { stop(); }
            }, null);
            DisplayMetrics m = getResources().getDisplayMetrics();
            file = Store.newVideo(this);
            rec = new MediaRecorder();
            rec.setAudioSource(MediaRecorder.AudioSource.MIC);
            rec.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            rec.setOutputFile(file);
            rec.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            rec.setVideoSize(m.widthPixels, m.heightPixels);
            rec.setVideoFrameRate(30);
            rec.setVideoEncodingBitRate(6_000_000);
            rec.prepare();
            display = projection.createVirtualDisplay("rec", m.widthPixels, m.heightPixels, m.densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, rec.getSurface(), null, null);
            rec.start();
            started = SystemClock.elapsedRealtime();
            startedAt = System.currentTimeMillis();
            running = true;
            self = this;
            BubbleService.redraw();
        } catch (Exception e) {
            fail();
        }
        return START_NOT_STICKY;
    }

    static void mark() {
        if (self == null) return;
        self.marks.put((SystemClock.elapsedRealtime() - self.started) / 1000);
        Toast.makeText(self, R.string.marked, Toast.LENGTH_SHORT).show();
    }

    static void stop() {
        RecordService s = self;
        if (s == null) return;
        try {
            s.rec.stop();
            JSONObject notes = new JSONObject().put("time", s.startedAt)
                    .put("secs", (SystemClock.elapsedRealtime() - s.started) / 1000).put("marks", s.marks);
            Extras.addTo(s, notes, s.startedAt);
            Store.writeNotes(s.file, notes);
            s.end();
            s.startActivity(new Intent(s, DoneActivity.class).putExtra("file", s.file.getPath())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            s.fail();
        }
    }

    /** Toasts failed and leaves no half file. */
    private void fail() {
        Toast.makeText(this, R.string.failed, Toast.LENGTH_LONG).show();
        if (file != null) Store.delete(file);
        end();
    }

    private void end() {
        running = false;
        self = null;
        if (display != null) display.release();
        if (rec != null) rec.release();
        if (projection != null) projection.stop();
        stopSelf();
        BubbleService.redraw();
    }

    @Override
    public IBinder onBind(Intent i) { return null; }
}
