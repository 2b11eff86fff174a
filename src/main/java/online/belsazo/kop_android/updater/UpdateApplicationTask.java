/*
 * Runnable that downloads an update APK through DownloadHelper with the update progress message,
 * then passes a FileProvider content URI for the file to the activity's installApk. A null
 * download ends the run quietly, because DownloadHelper has already shown the failure.
 */
package online.belsazo.kop_android.updater;

import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

import online.belsazo.kop_android.R;

class UpdateApplicationTask implements Runnable {
    private final UpdaterActivity updaterActivity;
    private final String url;
    private final String path;

    public UpdateApplicationTask(UpdaterActivity updaterActivity, String url, String path) {
        this.updaterActivity = updaterActivity;
        this.url = url;
        this.path = path;
    }

    @Override
    public void run() {
        File apkFile = DownloadHelper.download(updaterActivity, url, path, R.string.downloading_update);

        if (apkFile == null)
            return;

        Uri fileUri = FileProvider.getUriForFile(updaterActivity,
                updaterActivity.getApplicationContext().getPackageName() + ".provider", apkFile);

        updaterActivity.installApk(fileUri);
    }
}
