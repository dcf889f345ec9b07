package fyi.interwoven.recorder;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

/** The floating bubble over other apps: start when idle, mark and stop while recording. */
public class BubbleService extends Service {
    private static BubbleService on;
    private LinearLayout bubble;

    static boolean isOn() { return on != null; }

    static void show(Context c) { c.startForegroundService(new Intent(c, BubbleService.class)); }

    static void hide(Context c) { c.stopService(new Intent(c, BubbleService.class)); }

    static void redraw() { if (on != null) on.draw(); }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(Lang.wrap(base));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                "bubble", getString(R.string.channel_bubble), NotificationManager.IMPORTANCE_LOW));
        startForeground(1, new Notification.Builder(this, "bubble").setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(getString(R.string.bubble_on)).setContentText(getString(R.string.bubble_text))
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                        PendingIntent.FLAG_IMMUTABLE)).build());
        bubble = new LinearLayout(this);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(-2, -2,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        getSystemService(WindowManager.class).addView(bubble, lp);
        on = this;
        draw();
    }

    private void draw() {
        bubble.removeAllViews();
        if (RecordService.running) {
            add(R.string.mark, true, v -> RecordService.mark());
            add(R.string.stop, false, v -> RecordService.stop());
        } else {
            add(R.string.start, true, v -> {
                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                    Toast.makeText(this, R.string.mic_needed, Toast.LENGTH_LONG).show();
                else
                    startActivity(new Intent(this, StartActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            });
        }
    }

    private void add(int label, boolean primary, View.OnClickListener cb) {
        Button b = Ui.button(this, getString(label), primary);
        b.setOnClickListener(cb);
        bubble.addView(b);
    }

    @Override
    public void onDestroy() {
        on = null;
        getSystemService(WindowManager.class).removeView(bubble);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent i) { return null; }
}
