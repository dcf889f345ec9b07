/*
 * Keeps a floating overlay of buttons on screen from a foreground service, so the user can start,
 * mark and stop a recording from anywhere. Other classes start and stop it through show and hide.
 * RecordService calls redraw whenever its running flag changes, so the buttons follow the
 * recording state. The static on field holds the live instance from onCreate until onDestroy, and
 * isOn and redraw both read it.
 */
package fyi.interwoven.recorder;

import android.app.*;
import android.content.*;
import android.os.IBinder;
import android.view.*;
import android.view.WindowManager.LayoutParams;
import android.widget.*;

public class BubbleService extends Service {
    /**
     * Set only after the overlay view has been added, so redraw never draws into a missing bubble;
     * onDestroy clears it first.
     */
    private static BubbleService on;
    LinearLayout bubble;

    static boolean isOn() { return on != null; }

    static void show(Context c) { c.startForegroundService(new Intent(c, BubbleService.class)); }

    static void hide(Context c) { c.stopService(new Intent(c, BubbleService.class)); }

    static void redraw() { if (on != null) on.draw(); }

    /**
     * Shared with RecordService: it creates a low-importance channel named "c" plus the id and
     * posts the notification under that same id, so each service gets its own channel. Tapping the
     * notification opens MainActivity.
     */
    static void foreground(Service s, int id, int channel, int title, int text) {
        s.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("c" + id,
                s.getString(channel), NotificationManager.IMPORTANCE_LOW));
        s.startForeground(id, new Notification.Builder(s, "c" + id).setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(s.getString(title)).setContentText(s.getString(text)).setContentIntent(
                        PendingIntent.getActivity(s, 0, new Intent(s, MainActivity.class), PendingIntent.FLAG_IMMUTABLE)).build());
    }

    @Override
    protected void attachBaseContext(Context base) { super.attachBaseContext(Lang.wrap(base)); }

    @Override
    public void onCreate() {
        super.onCreate();
        foreground(this, 1, R.string.channel_bubble, R.string.bubble_on, R.string.bubble_text);
        LayoutParams lp = new LayoutParams(-2, -2, LayoutParams.TYPE_APPLICATION_OVERLAY, LayoutParams.FLAG_NOT_FOCUSABLE, -3);
        // Pins the bubble to the trailing edge of the screen.
        lp.gravity = Gravity.END;
        getSystemService(WindowManager.class).addView(bubble = new LinearLayout(this), lp);
        on = this; draw();
    }

    private void draw() {
        // Clears the previous buttons so that each redraw shows exactly one set.
        bubble.removeAllViews();
        if (RecordService.running) {
            bubble.addView(Ui.on(Ui.button(this, getString(R.string.mark), true), v -> RecordService.self.mark()));
            bubble.addView(Ui.on(Ui.button(this, getString(R.string.stop), false), v -> RecordService.self.stop()));
        } else bubble.addView(Ui.on(Ui.button(this, getString(R.string.start), true), v -> {
            // Without the microphone permission the user gets only a toast, and StartActivity is
            // not opened.
            if (checkSelfPermission("android.permission.RECORD_AUDIO") != 0)
                Toast.makeText(this, R.string.mic_needed, Toast.LENGTH_LONG).show();
            else startActivity(new Intent(this, StartActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }));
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
