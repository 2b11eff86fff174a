/*
 * Runs on a worker thread to prepare the game data, then hands off to native code. When
 * configuration.xml is missing from the app files directory, it checks free space and sends HEAD
 * requests for numbered parts to total their size. It then downloads each part with its .md5 file
 * and hashes every part against its checksum, reporting each step through runOnUiThread. A
 * checksum mismatch ends the task with a Retry dialog that deletes the bad part and queues a new
 * task. After that phase, or straight away when the configuration exists, it copies cacert.pem out
 * of the assets if needed, calls the native runUpdater, and starts the game if that returns true.
 */
package online.belsazo.kop_android.updater;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.StatFs;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import online.belsazo.kop_android.R;

/**
 * Queued by UpdaterActivity.startDataUpdate on that activity's single-thread executor, so it never
 * runs on the UI thread.
 */
class UpdateDataTask implements Runnable {

    private final UpdaterActivity updaterActivity;
    /**
     * Base address of the data; part N is fetched from url + "." + N and its checksum from url +
     * "." + N + ".md5", with N counting from 1.
     */
    private final String url;
    /**
     * Target directory handed to the download helper and to runUpdater; the activity passes its
     * files directory.
     */
    private final String path;

    public UpdateDataTask(UpdaterActivity updaterActivity, String url, String path) {
        this.updaterActivity = updaterActivity;
        this.url = url;
        this.path = path;
    }

    /**
     * Sets both the main text and the progress bar in one UI-thread post, looking the views up
     * again on each call.
     */
    public void forwardProgress(String string, int progress) {
        updaterActivity.runOnUiThread(() -> {
            TextView text = updaterActivity.findViewById(R.id.textViewMain);
            ProgressBar progressBar = updaterActivity.findViewById(R.id.progressBar);

            text.setText(string);
            progressBar.setProgress(progress);
        });
    }

    @Override
    public void run() {
        // If configuration.xml already exists, the whole space check, download and verification
        // phase is skipped and control goes straight to the certificate copy and runUpdater.
        File config = new File(updaterActivity.getFilesDir(), "configuration.xml");

        if (!config.exists()) {
            StatFs stat = new StatFs(updaterActivity.getFilesDir().getPath());

            // At least 7,000,000,000 bytes must be free in the files directory; below that an
            // error text is shown and nothing is downloaded.
            if (stat.getAvailableBytes() < 7000000000L) {
                updaterActivity.runOnUiThread(() -> {
                    TextView text = updaterActivity.findViewById(R.id.textViewMain);
                    text.setText(R.string.not_enough_space);
                });
                return;
            }

            long contentLength = 0;

            // Sum the sizes of all parts; the first missing part ends the list.
            try {
                // Probing stops at the first part that answers 404; any other status except 200
                // ends the task with an error text, and so does a malformed URL or an I/O failure.
                for (int index = 1; ; ++index) {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url + "." + index).openConnection();
                    conn.setRequestMethod("HEAD");
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    conn.connect();
                    int response = conn.getResponseCode();
                    if (response == HttpURLConnection.HTTP_NOT_FOUND) {
                        break;
                    } else if (response != HttpURLConnection.HTTP_OK) {
                        updaterActivity.runOnUiThread(() -> {
                            TextView text = updaterActivity.findViewById(R.id.textViewMain);
                            text.setText(R.string.download_parts_http_error);
                        });
                        return;
                    }
                    // The sum is kept in a long so it can pass the int range even though each
                    // part's length is an int.
                    contentLength += conn.getContentLength();
                }
            } catch (MalformedURLException e) {
                updaterActivity.runOnUiThread(() -> {
                    TextView text = updaterActivity.findViewById(R.id.textViewMain);
                    text.setText(R.string.download_parts_url_error);
                });
                return;
            } catch (IOException e) {
                updaterActivity.runOnUiThread(() -> {
                    TextView text = updaterActivity.findViewById(R.id.textViewMain);
                    text.setText(R.string.download_parts_io_error);
                });
                return;
            }

            // Copied into a local that the progress lambdas can capture; totalPrevContentLength
            // counts the bytes of the parts already finished.
            long totalContentLength = contentLength;
            long totalPrevContentLength = 0;

            List<File> parts = new ArrayList<>();
            List<File> verificationFiles = new ArrayList<>();

            for (int index = 1; ; ++index) {
                // Snapshot for this part's callback, so that overall progress is (previous +
                // current) * 100 / total; for example, with a 300 MB total, 200 MB done and 50 MB
                // into this part, the bar shows 250 * 100 / 300 = 83.
                long finalTotalPrevContentLength = totalPrevContentLength;
                File file = DownloadHelper.downloadIfNotExists(updaterActivity, url + "." + index, path, R.string.downloading_install, (progress, max) -> {
                    updaterActivity.runOnUiThread(() -> {
                        TextView text = updaterActivity.findViewById(R.id.textViewMain);
                        ProgressBar progressBar = updaterActivity.findViewById(R.id.progressBar);

                        text.setText(R.string.downloading_install);
                        // The zero check avoids dividing by zero when the HEAD sizes summed to 0;
                        // the animated setProgress(int, boolean) exists only from API level N.
                        if (totalContentLength != 0) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                progressBar.setProgress((int) ((finalTotalPrevContentLength + progress) * 100 / totalContentLength), true);
                            } else {
                                progressBar.setProgress((int) ((finalTotalPrevContentLength + progress) * 100 / totalContentLength));
                            }
                        }
                    });
                });
                // A null result ends the part loop and is taken to mean there are no more parts.
                if (file == null) {
                    break;
                }
                parts.add(file);
                // The offset for the next part comes from the real file size on disk, not from the
                // HEAD length.
                totalPrevContentLength += file.length();

                // If the checksum file cannot be fetched, the whole task ends here before any
                // verification.
                file = DownloadHelper.download(updaterActivity, url + "." + index + ".md5", path, R.string.downloading_install);
                if (file == null) {
                    return;
                }
                // verificationFiles stays index-aligned with parts, and the verification loop
                // depends on that.
                verificationFiles.add(file);
            }

            if (parts.isEmpty()) {
                return;
            }
            updaterActivity.runOnUiThread(() -> {
                TextView text = updaterActivity.findViewById(R.id.textViewMain);

                text.setText(R.string.verifying_downloaded_file);
            });

            // totalRead runs across all parts, so the verification bar goes from 0 to 100 over the
            // same total as the download.
            long totalRead = 0;
            MessageDigest md;
            try {
                md = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                updaterActivity.runOnUiThread(() -> {
                    TextView text = updaterActivity.findViewById(R.id.textViewMain);
                    text.setText(R.string.verifying_failed_digest_algo);
                });
                return;
            }
            // Each part is checked against the checksum in its .md5 file.
            for (int index = 0; index < parts.size(); ++index) {
                String md5;
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(verificationFiles.get(index))))) {
                    // Only the first line is read and lowercased; the match below is exact, so
                    // that line must hold just the 32 hex digits.
                    md5 = reader.readLine().toLowerCase();
                } catch (IOException e) {
                    updaterActivity.runOnUiThread(() -> {
                        TextView text = updaterActivity.findViewById(R.id.textViewMain);
                        text.setText(R.string.verifying_failed_checksum_file);
                    });
                    return;
                }
                InputStream is;
                try {
                    is = new FileInputStream(parts.get(index));
                } catch (FileNotFoundException e) {
                    updaterActivity.runOnUiThread(() -> {
                       TextView text = updaterActivity.findViewById(R.id.textViewMain);

                       text.setText(R.string.verifying_failed_no_install_file);
                    });
                    return;
                }
                byte[] buffer = new byte[8192];
                // try (is) closes the stream after the read, including when the read fails.
                try (is) {
                    int len;
                    while ((len = is.read(buffer)) > 0) {
                        md.update(buffer, 0, len);
                        totalRead += len;
                        long finalTotalRead = totalRead;
                        updaterActivity.runOnUiThread(() -> {
                            ProgressBar progressBar = updaterActivity.findViewById(R.id.progressBar);
                            if (totalContentLength != 0) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    progressBar.setProgress((int) (finalTotalRead * 100 / totalContentLength), true);
                                } else {
                                    progressBar.setProgress((int) (finalTotalRead * 100 / totalContentLength));
                                }
                            }
                        });
                    }
                } catch (IOException e) {
                    updaterActivity.runOnUiThread(() -> {
                        TextView text = updaterActivity.findViewById(R.id.textViewMain);
                        text.setText(R.string.verifying_failed_install_file_io);
                    });
                    return;
                }
                // BigInteger(1, …) reads the digest as positive, and %032x adds leading zeros so a
                // digest that starts with 0x0a still gives 32 characters beginning with "0a".
                String calculatedMd5 = String.format("%032x", new BigInteger(1, md.digest()));
                md.reset();
                // Captured by the dialog listener so that Retry deletes only the part that failed.
                int finalIndex = index;
                if (!calculatedMd5.equals(md5)) {
                    updaterActivity.runOnUiThread(() -> {
                        TextView text = updaterActivity.findViewById(R.id.textViewMain);

                        text.setText(R.string.verifying_failed_mismatch);

                        // Retry deletes the bad part and queues a new UpdateDataTask, which walks
                        // the part list from the start; earlier parts stay on disk.
                        DialogInterface.OnClickListener listener = (dialog, which) -> {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                if (!parts.get(finalIndex).delete()) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(updaterActivity);
                                    builder.setMessage("Unable to delete the file! Please clear app data.").setCancelable(false).show();
                                } else {
                                    updaterActivity.startDataUpdate();
                                }
                            }
                        };

                        // The dialog cannot be cancelled, so the task stops here until the user
                        // chooses Retry.
                        AlertDialog.Builder builder = new AlertDialog.Builder(updaterActivity);
                        builder.setMessage("Downloaded file is corrupted!").setPositiveButton("Retry", listener).setCancelable(false).show();
                    });
                    return;
                }
            }
        }

        // Runs whether or not the download phase ran; the bundled certificate file is copied into
        // the files directory only when it is not there yet.
        File cacert = new File(updaterActivity.getFilesDir(), "cacert.pem");
        if (!cacert.exists()) {
            AssetManager assetManager = updaterActivity.getAssets();
            try {
                InputStream in = assetManager.open("cacert.pem");
                OutputStream out = new FileOutputStream(cacert);
                byte[] buffer = new byte[4096];
                int len;
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
                in.close();
                out.close();
            } catch (IOException e) {
                // A partly written copy is deleted so that a later run finds it missing and copies
                // it again.
                cacert.delete();
                e.printStackTrace();
            }
        }

        // The game starts only when the native updater returns true; otherwise this screen stays
        // as it is.
        if (runUpdater(url, path)) {
            updaterActivity.startGame();
        }
    }

    /**
     * Provided by the native "Updater" library, which UpdaterActivity loads in its static
     * initializer.
     */
    public native boolean runUpdater(String url, String path);
}
