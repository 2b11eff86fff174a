/*
 * Updater screen that shows its layout and queues a version check when created. The version check,
 * the application update and the data update all go through one single-thread executor, so they
 * run one at a time, in order, off the UI thread. Tasks call back into startGame to switch to the
 * game and close this screen, and into installApk to open a downloaded package.
 */
package online.belsazo.kop_android.updater;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import online.belsazo.kop_android.R;
import online.belsazo.kop_android.game.GameActivity;

public class UpdaterActivity extends Activity {

    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    static {
        // Loaded when the class initializes, before any UpdateDataTask can call its native
        // runUpdater.
        System.loadLibrary("Updater");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_updater);
        startVersionCheck();
    }

    public void startVersionCheck() {
        executorService.execute(new VersionCheckTask(this));
    }

    public void startApplicationUpdate() {
        executorService.execute(new UpdateApplicationTask(this, "https://files.game-host.example/Game Mobile.apk", getFilesDir().getAbsolutePath()));
    }

    public void startDataUpdate() {
        executorService.execute(new UpdateDataTask(this, "https://files.game-host.example/mobile.zip", getFilesDir().getAbsolutePath()));
    }

    public void startGame() {
        final Intent intent = new Intent(this, GameActivity.class);
        // Opens the game as a new task and returns to the home screen when it ends; finish() then
        // removes the updater.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        startActivity(intent);
        finish();
    }

    public void installApk(Uri uri) {
        runOnUiThread(() -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        });
    }
}
