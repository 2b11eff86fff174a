package online.belsazo.kop_android;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

/**
 * The device's part that Robolectric lacks, shared by the start and the tests: a download service that fetches
 * what DownloadManager is asked for at once, reports its status, reason and sizes, and opens the fetched file;
 * and free space on the files dir.
 */
@Implements(DownloadManager.class)
public class DownloadService extends ShadowDownloadManager {
    /** A test's own setting: the next download fails with this reason, or is removed if it is REMOVED. */
    public static int failNextWith;
    public static final int REMOVED = -1;
    /**
     * Reason per download id, where 0 means success. Like files, it is static, so it lasts for the
     * whole JVM.
     */
    private static final Map<Long, Integer> reasons = new HashMap<>();
    private static final Map<Long, File> files = new HashMap<>();

    public static void giveFreeSpace(Context context, long bytes) {
        // The part below a whole block is dropped, and more than Integer.MAX_VALUE blocks overflow
        // the int cast.
        int blocks = (int) (bytes / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(context.getFilesDir(), blocks, blocks, blocks);
    }

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        // The super call gives the id and keeps the request, so getRequest and remove can find it
        // later.
        long id = super.enqueue(request);
        ShadowRequest download = Shadow.extract(request);
        // The setting is read and cleared at once, so it affects only the next download.
        int reason = failNextWith;
        failNextWith = 0;
        try {
            if (reason == 0) {
                // As Android's download service does, a space in the path is sent as %20
                URL url = new URL(download.getUri().toString().replace(" ", "%20"));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // A status other than 200 becomes the reason itself, so query reports 404 for
                    // a missing file.
                    reason = connection.getResponseCode();
                } else {
                    // The fetch is done before enqueue returns, so total size and bytes so far are
                    // both the whole length.
                    File file = File.createTempFile("download", null);
                    Files.copy(connection.getInputStream(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    files.put(id, file);
                    download.setTotalSize(file.length());
                    download.setBytesSoFar(file.length());
                }
                connection.disconnect();
            }
        } catch (IOException e) {
            // A failed connection or copy counts as a data error.
            reason = DownloadManager.ERROR_HTTP_DATA_ERROR;
        }
        reasons.put(id, reason);
        // REMOVED (-1) is not 0, so a removed download is also set to failed before it goes.
        download.setStatus(reason == 0 ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
        if (reason == REMOVED) {
            // The reason is recorded first. After this, getRequest gives null and query leaves the
            // id out.
            remove(id); // as the user does in the system's list of downloads
        }
        return id;
    }

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
                DownloadManager.COLUMN_TOTAL_SIZE_BYTES});
        // Ids that were never enqueued, or were removed, give no row, so such a query gives an
        // empty cursor.
        for (long id : ((ShadowQuery) Shadow.extract(query)).getIds()) {
            DownloadManager.Request request = getRequest(id);
            if (request != null) {
                ShadowRequest download = Shadow.extract(request);
                cursor.addRow(new Object[] {id, download.getStatus(), reasons.get(id), download.getBytesSoFar(),
                        download.getTotalSize()});
            }
        }
        return cursor;
    }

    @Implementation
    protected ParcelFileDescriptor openDownloadedFile(long id) throws FileNotFoundException {
        return ParcelFileDescriptor.open(files.get(id), ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
