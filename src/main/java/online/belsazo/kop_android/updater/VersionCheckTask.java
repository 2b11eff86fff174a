/*
 * Compares this build's version code with an integer read from a remote version file. It then
 * either asks whether to update the application or goes straight on to the data update. It runs on
 * the activity's executor and posts all text and dialogs through runOnUiThread. An IOException
 * during the check shows a Retry dialog that queues a new check.
 */
package online.belsazo.kop_android.updater;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import online.belsazo.kop_android.BuildConfig;
import online.belsazo.kop_android.R;

class VersionCheckTask implements Runnable {

    private final UpdaterActivity updaterActivity;

    public VersionCheckTask(UpdaterActivity updaterActivity) {
        this.updaterActivity = updaterActivity;
    }

    @Override
    public void run() {
        try {
            updaterActivity.runOnUiThread(() -> {
                TextView text = updaterActivity.findViewById(R.id.textViewMain);
                text.setText(R.string.checking_for_updates);
            });

            // Up to date means the current code is at least the remote one; for example, build 12
            // against a remote 13 shows the update dialog, while a remote 12 goes straight to the
            // data update.
            if (!isLatestVersion()) {
                showApplicationUpdateDialog();
            } else {
                updaterActivity.startDataUpdate();
            }
        } catch (IOException e) {
            e.printStackTrace();
            showRetryDialog();
        }
    }

    private void showApplicationUpdateDialog() {
        updaterActivity.runOnUiThread(() -> {
            DialogInterface.OnClickListener listener = (dialog, which) -> {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        updaterActivity.startApplicationUpdate();
                        break;
                    // Declining keeps the installed version and still goes on to the data update.
                    case DialogInterface.BUTTON_NEGATIVE:
                        updaterActivity.startDataUpdate();
                        break;
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(updaterActivity);
            builder.setMessage("New version is available. Do you want to update?")
                    .setPositiveButton("Yes", listener)
                    .setNegativeButton("No", listener)
                    .setCancelable(false).show();
        });
    }

    private void showRetryDialog() {
        updaterActivity.runOnUiThread(() -> {
           // The dialog has only a positive button, and it queues a fresh VersionCheckTask on the
           // same executor.
           DialogInterface.OnClickListener listener = (dialog, which) -> {
               switch (which) {
                   case DialogInterface.BUTTON_POSITIVE:
                       updaterActivity.startVersionCheck();
                       break;
               }
           };
           AlertDialog.Builder builder = new AlertDialog.Builder(updaterActivity);
           builder.setMessage("Failed to check for application update. Please check your connection.")
                   .setPositiveButton("Retry", listener)
                   .setCancelable(false).show();
        });
    }

    private boolean isLatestVersion() throws IOException {
        return getCurrentVersionCode() >= getLatestVersionCode();
    }

    private int getLatestVersionCode() throws IOException {
        URL url = new URL("https://files.game-host.example/version");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // Any status except 200 gives 0, so every build counts as latest and the data update
            // goes ahead.
            if (connection.getResponseCode() != 200) {
                return 0;
            }
            BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
            InputStreamReader isReader = new InputStreamReader(in);
            BufferedReader bReader = new BufferedReader(isReader);
            try {
                return Integer.parseInt(bReader.readLine());
            } catch (NumberFormatException e) {
                // A body that is not an integer, or an empty body where readLine returns null,
                // gives MAX_VALUE, so no build counts as latest and the update dialog appears.
                return Integer.MAX_VALUE;
            }
        } finally {
            // Disconnects on every path, including the early return for a status that is not 200.
            connection.disconnect();
        }
    }

    private int getCurrentVersionCode() {
        return BuildConfig.VERSION_CODE;
    }
}
