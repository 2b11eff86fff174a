/*
 * Downloads a file from a URL into an "external" subdirectory of the given path. It tries the
 * system DownloadManager first, and falls back to a direct HttpURLConnection stream when that
 * fails with an unknown or non-resumable error. DownloadManager IDs are kept in the "download_ids"
 * SharedPreferences, keyed by the URL's hash code, so a later call for the same URL can reattach
 * to a queued, running or finished download instead of enqueueing it again. Progress goes either
 * to a caller-supplied callback or to the activity's main TextView and ProgressBar; view updates
 * are posted to the UI thread. The calling thread blocks while the code polls and sleeps, until
 * the download finishes or fails.
 */
package online.belsazo.kop_android.updater;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileChannel;

import online.belsazo.kop_android.R;

class DownloadHelper {

    /**
     * Two-argument callback; both download paths call it with the bytes received so far and the
     * total byte count.
     */
    @FunctionalInterface
    public interface BiConsumer<T, U> {
        void accept(T t, U u);
    }

    /**
     * Passes a null callback, so progress is shown in the activity's text view and progress bar.
     */
    public static File download(Activity updaterActivity, String url, String path, int downloadingMessage) {
        return download(updaterActivity, url, path, downloadingMessage, null);
    }

    /**
     * Returns the file written under path/external, or null after a failure message has been
     * shown. When the first attempt fails with ERROR_CANNOT_RESUME, one fresh DownloadManager
     * attempt is made. If that still fails with an unknown or non-resumable reason, the direct
     * download is tried instead.
     */
    public static File download(Activity updaterActivity, String url, String path, int downloadingMessage,
            BiConsumer<Long, Long> progressCallback) {
        DownloadManager downloadManager = (DownloadManager) updaterActivity.getSystemService(Context.DOWNLOAD_SERVICE);

        // Layout shared with tryDownload: index 0 is the status, 1 is the failure reason and 2 is
        // the download ID.
        long[] result;
        try {
            result = tryDownload(updaterActivity, url, downloadingMessage, progressCallback, downloadManager);
        } catch (Exception e) {
            // Treated as an unknown failure, which falls back to a direct download
            result = new long[] { DownloadManager.STATUS_FAILED, DownloadManager.ERROR_UNKNOWN, -1 };
        }
        long status = result[0];
        long errorReason = result[1];
        long id = result[2];
        // Dropping the stored ID for this URL makes the second tryDownload enqueue a new request
        // rather than look up the old entry.
        if (status != DownloadManager.STATUS_SUCCESSFUL && errorReason == DownloadManager.ERROR_CANNOT_RESUME) {
            SharedPreferences database = updaterActivity.getSharedPreferences("download_ids", Context.MODE_PRIVATE);
            SharedPreferences.Editor databaseEditor = database.edit();
            databaseEditor.remove(Integer.toString(url.hashCode()));
            databaseEditor.apply();
            result = tryDownload(updaterActivity, url, downloadingMessage, progressCallback, downloadManager);
            status = result[0];
            errorReason = result[1];
            id = result[2];
        }

        // Only unknown reasons (including thrown exceptions and entries that vanished while
        // polling) and non-resumable reasons go to the direct download; any other reason is shown
        // as a number in the failure text.
        if (status != DownloadManager.STATUS_SUCCESSFUL) {
            if (errorReason == DownloadManager.ERROR_UNKNOWN
                    || errorReason == DownloadManager.ERROR_CANNOT_RESUME) {
                return downloadWithoutDownloadManager(updaterActivity, url, path, downloadingMessage, progressCallback);
            }
            // Effectively final copy so the lambda can capture the reason.
            long errorReasonF = errorReason;
            updaterActivity.runOnUiThread(() -> updaterActivity.<TextView>findViewById(R.id.textViewMain).setText(
                    updaterActivity.getString(R.string.downloading_failed, errorReasonF)));
            return null;
        }

        updaterActivity.runOnUiThread(
                () -> updaterActivity.<TextView>findViewById(R.id.textViewMain).setText(
                        R.string.download_external_mkdir_start));
        File external = new File(path, "external");
        if (!external.exists() && !external.mkdir()) {
            updaterActivity.runOnUiThread(() -> updaterActivity.<TextView>findViewById(R.id.textViewMain).setText(
                    R.string.download_external_mkdir_failed));
            return null;
        }

        updaterActivity.runOnUiThread(
                () -> updaterActivity.<TextView>findViewById(R.id.textViewMain).setText(
                        R.string.download_copying_start));
        int index = url.lastIndexOf('/');
        String name = url.substring(index == -1 ? 0 : index + 1);
        File file = new File(external, name);
        try {
            ParcelFileDescriptor downloadedPfd;
            try {
                downloadedPfd = downloadManager.openDownloadedFile(id);
            } catch (Exception e) {
                // The downloaded file may not be available yet; retry once after a short wait
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {
                }
                downloadedPfd = downloadManager.openDownloadedFile(id);
            }
            try (FileInputStream downloadedInput = new FileInputStream(downloadedPfd.getFileDescriptor());
                    FileOutputStream output = new FileOutputStream(file)) {
                FileChannel downloadedChannel = downloadedInput.getChannel();
                FileChannel outputChannel = output.getChannel();
                // transferTo may move fewer bytes than asked for, so the loop advances the offset
                // until the channel's full size has been copied.
                long offset = 0;
                long remaining = downloadedChannel.size();
                while (remaining > 0) {
                    long written = downloadedChannel.transferTo(offset, remaining, outputChannel);
                    offset += written;
                    remaining -= written;
                }
            }
        } catch (IOException e) {
            // Removing the partial copy keeps downloadIfNotExists from returning it later as a
            // finished file.
            file.delete();
            FirebaseCrashlytics.getInstance().recordException(e);
            updaterActivity.runOnUiThread(
                    () -> updaterActivity.<TextView>findViewById(R.id.textViewMain).setText(
                            String.format(updaterActivity.getResources().getString(
                                    R.string.download_copying_failed), e.getMessage())));
            return null;
        }

        updaterActivity.runOnUiThread(
                () -> updaterActivity.<TextView>findViewById(R.id.textViewMain).setText(
                        R.string.download_temporary_remove));
        // The DownloadManager entry and its stored ID are cleared only after a successful copy. A
        // failed copy therefore leaves the finished download in place, and the next call for the
        // same URL reuses it.
        downloadManager.remove(id);
        SharedPreferences database = updaterActivity.getSharedPreferences("download_ids", Context.MODE_PRIVATE);
        SharedPreferences.Editor databaseEditor = database.edit();
        databaseEditor.remove(Integer.toString(url.hashCode()));
        databaseEditor.apply();
        return file;
    }

    /**
     * Reuses the stored ID for this URL when its download has not failed; otherwise it enqueues a
     * new request and stores that ID. It then polls every 100 ms until the status is successful or
     * failed, and returns {status, reason, id}.
     */
    private static long[] tryDownload(Activity updaterActivity, String url, int downloadingMessage,
            BiConsumer<Long, Long> progressCallback, DownloadManager downloadManager) {
        int hash = url.hashCode();
        SharedPreferences database = updaterActivity.getSharedPreferences("download_ids", Context.MODE_PRIVATE);
        Long id = null;
        if (database.contains(Integer.toString(hash))) {
            // The -1 default is unreachable here because contains was checked just above.
            Long databaseId = database.getLong(Integer.toString(hash), -1);
            DownloadManager.Query query = new DownloadManager.Query().setFilterById(databaseId);
            try (Cursor cursor = downloadManager.query(query)) {
                // A failed download is not reused: it would only fail again
                if (cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                        != DownloadManager.STATUS_FAILED) {
                    id = databaseId;
                }
            }
        }
        SharedPreferences.Editor databaseEditor = database.edit();
        if (id == null) {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            id = downloadManager.enqueue(request);
            // The ID is saved before polling begins, so a later call can find this download even
            // if the current one never reaches the end of the loop.
            databaseEditor.putLong(Integer.toString(hash), id);
            databaseEditor.apply();
        }
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(id);
        int status = DownloadManager.STATUS_PENDING;
        int errorReason = 0;
        while (status != DownloadManager.STATUS_SUCCESSFUL && status != DownloadManager.STATUS_FAILED) {
            Cursor cursor = downloadManager.query(query);
            if (cursor.moveToFirst()) {
                long bytesSoFar = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                long totalBytes = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                errorReason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                // The cursor is closed on every pass because a new query is opened on each
                // iteration.
                cursor.close();

                if (progressCallback == null) {
                    updaterActivity
                            .runOnUiThread(
                                    () -> {
                                        updaterActivity.<TextView>findViewById(R.id.textViewMain)
                                                .setText(downloadingMessage);
                                        ProgressBar progressBar = updaterActivity.findViewById(R.id.progressBar);
                                        // Percent is computed in long arithmetic before the int
                                        // cast, e.g. 2,500,000 of 10,000,000 bytes gives
                                        // 250,000,000 / 10,000,000 = 25.
                                        if (totalBytes != 0) {
                                            // The animated setProgress overload exists only from
                                            // API 24 (N); older devices get the plain call.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                                progressBar.setProgress((int) ((bytesSoFar * 100L) / totalBytes), true);
                                            else
                                                progressBar.setProgress((int) ((bytesSoFar * 100L) / totalBytes));
                                        }
                                    });
                } else {
                    progressCallback.accept(bytesSoFar, totalBytes);
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {
                }
            } else {
                // The download was cancelled or removed: treated as an unknown failure
                cursor.close();
                status = DownloadManager.STATUS_FAILED;
                errorReason = DownloadManager.ERROR_UNKNOWN;
            }
        }

        return new long[] { status, errorReason, id };
    }

    /**
     * Streams the URL over HttpURLConnection straight into path/external/<name>. It needs a
     * positive content length, because the read loop stops once exactly that many bytes have
     * arrived.
     */
    private static File downloadWithoutDownloadManager(Activity updaterActivity, String url, String path,
            int downloadingMessage, BiConsumer<Long, Long> progressCallback) {
        URL request;
        try {
            request = new URL(url);
        } catch (MalformedURLException malformedURLException) {
            updaterActivity.runOnUiThread(() -> updaterActivity.<TextView>findViewById(
                    R.id.textViewMain).setText(malformedURLException.getMessage()));
            return null;
        }
        HttpURLConnection connection;
        try {
            connection = (HttpURLConnection) request.openConnection();
        } catch (IOException ioException) {
            updaterActivity.runOnUiThread(() -> updaterActivity.<TextView>findViewById(
                    R.id.textViewMain).setText(ioException.getMessage()));
            return null;
        }
        // getContentLengthLong exists only from API 24; the int variant is used on older releases.
        // Either call makes the connection fetch the response headers.
        long contentLength = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? connection.getContentLengthLong()
                : connection.getContentLength();
        // A missing length (reported as -1) or a zero length stops here, before any directory or
        // file is created.
        if (contentLength <= 0) {
            updaterActivity.runOnUiThread(() -> updaterActivity.<TextView>findViewById(
                    R.id.textViewMain).setText(
                            R.string.download_alt_content_length));
            return null;
        }

        updaterActivity.runOnUiThread(
                () -> updaterActivity.<TextView>findViewById(R.id.textViewMain).setText(
                        R.string.download_external_mkdir_start));
        File external = new File(path, "external");
        if (!external.exists() && !external.mkdir()) {
            updaterActivity.runOnUiThread(() -> updaterActivity.<TextView>findViewById(R.id.textViewMain).setText(
                    R.string.download_external_mkdir_failed));
            return null;
        }

        int index = url.lastIndexOf('/');
        String name = url.substring(index == -1 ? 0 : index + 1);
        File file = new File(external, name);
        try {
            InputStream input = connection.getInputStream();
            try (FileOutputStream output = new FileOutputStream(file)) {
                long read = 0;
                // Reads are done in 8 KiB chunks; the last chunk may overshoot nothing because
                // read returns only what the stream has.
                byte[] data = new byte[8192];
                int count;
                while (read < contentLength) {
                    count = input.read(data, 0, data.length);
                    if (count > 0) {
                        read += count;
                        output.write(data, 0, count);
                    }

                    // Progress is reported after every read attempt, including the final one that
                    // returns no data, before that case is handled below.
                    if (progressCallback == null) {
                        long readF = read;
                        updaterActivity
                                .runOnUiThread(
                                        () -> {
                                            updaterActivity.<TextView>findViewById(R.id.textViewMain).setText(
                                                    downloadingMessage);
                                            ProgressBar progressBar = updaterActivity.findViewById(R.id.progressBar);
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                                progressBar.setProgress((int) ((readF * 100L) / contentLength), true);
                                            else
                                                progressBar.setProgress((int) ((readF * 100L) / contentLength));
                                        });
                    } else {
                        progressCallback.accept(read, contentLength);
                    }

                    // Reaching the end of the stream before contentLength bytes have arrived
                    // counts as a truncated download, so the partial file is deleted.
                    if (count <= 0) {
                        file.delete();
                        updaterActivity.runOnUiThread(() -> updaterActivity.<TextView>findViewById(R.id.textViewMain).setText(
                                R.string.download_alt_read));
                        return null;
                    }
                }
            }
        } catch (IOException e) {
            file.delete();
            updaterActivity.runOnUiThread(() -> updaterActivity.<TextView>findViewById(
                    R.id.textViewMain).setText(e.getMessage()));
            return null;
        } finally {
            // The connection is released on the success path and on the IOException path alike.
            connection.disconnect();
        }
        return file;
    }

    /**
     * Builds the same path/external/<name> location that download writes to, so an existing file
     * is returned without any network access or DownloadManager lookup.
     */
    public static File downloadIfNotExists(Activity updaterActivity, String url, String path, int downloadingMessage,
            BiConsumer<Long, Long> progressCallback) {
        int index = url.lastIndexOf('/');
        String name = url.substring(index == -1 ? 0 : index + 1);
        File external = new File(path, "external");
        File file = new File(external, name);

        if (!file.exists())
            return download(updaterActivity, url, path, downloadingMessage, progressCallback);

        return file;
    }
}
