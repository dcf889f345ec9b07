/*
 * Asks the user to confirm, then requests screen-capture consent and hands the granted result to
 * RecordService in its "consent" extra. Cancelling the dialog or denying consent just closes the
 * activity without starting anything.
 */
package fyi.interwoven.recorder;

import android.app.*;
import android.content.*;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

public class StartActivity extends Activity {
    @Override
    protected void attachBaseContext(Context base) { super.attachBaseContext(Lang.wrap(base)); }

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        new AlertDialog.Builder(this).setMessage(R.string.start_note).setOnCancelListener(d -> finish())
                .setNegativeButton(R.string.cancel, (d, w) -> finish())
                .setPositiveButton(R.string.start, (d, w) -> startActivityForResult(
                        getSystemService(MediaProjectionManager.class).createScreenCaptureIntent(), 1)).show();
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        // Passes on the whole result intent, which RecordService gives to getMediaProjection.
        if (result == RESULT_OK) startForegroundService(new Intent(this, RecordService.class).putExtra("consent", data));
        finish();
    }
}
