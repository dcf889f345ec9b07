package fyi.interwoven.recorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

/** Asks Android for screen-capture consent and starts RecordService with the answer. */
public class StartActivity extends Activity {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(Lang.wrap(base));
    }

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        new AlertDialog.Builder(this).setMessage(R.string.start_note)
                .setNegativeButton(R.string.cancel, (d, w) -> finish())
                .setOnCancelListener(d -> finish())
                .setPositiveButton(R.string.start, (d, w) -> startActivityForResult(
                        getSystemService(MediaProjectionManager.class).createScreenCaptureIntent(), 1))
                .show();
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        if (result == RESULT_OK)
            startForegroundService(new Intent(this, RecordService.class).putExtra("consent", data));
        finish();
    }
}
