/*
 * Tests the launcher updater end to end. FilesHost serves a fresh temporary folder, and
 * DownloadService answers the app's DownloadManager calls. Each test writes version, apk or part
 * files with their .md5 into the folder and launches the activity without idling. `until` then
 * drives the main looper while background work proceeds. Checks cover screen text, dialogs,
 * started intents and files written to the files dir. Two static settings carry between the
 * helpers and the shadows: FilesHost.lengths, cleared before each test, and
 * DownloadService.failNextWith, consumed by the next enqueue. `seenDialog` makes each call of
 * dialog() wait for a new dialog.
 */
package online.belsazo.kop_android.updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import gamehost.FilesHost;

import online.belsazo.kop_android.DownloadService;
import online.belsazo.kop_android.R;
import online.belsazo.kop_android.game.GameActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class UpdaterActivityTest {
    /**
     * A new folder per test, so one test's host files never reach another.
     */
    @Rule
    public TemporaryFolder host = new TemporaryFolder();
    private Context context;
    private AlertDialog seenDialog;

    @Before
    public void serve() throws Exception {
        // The host keeps running across tests; serve() only switches its folder.
        FilesHost.serve(host.getRoot());
        // Static and shared across tests, so length overrides are cleared here.
        FilesHost.lengths.clear();
        context = RuntimeEnvironment.getApplication();
        DownloadService.giveFreeSpace(context, 8_000_000_000L);
    }

    @Test
    public void launcherShowsCheckingForUpdatesFirst() throws Exception {
        // createNewFile() returns false for an existing file, so a leftover file fails here.
        assertTrue(new File(context.getFilesDir(), "configuration.xml").createNewFile());
        UpdaterActivity activity = launch();
        TextView text = activity.findViewById(R.id.textViewMain);
        // The launch did not idle the looper, so this is the first text shown.
        until(() -> text.length() > 0);
        assertEquals(context.getString(R.string.checking_for_updates), text.getText().toString());
        assertGameStarts(activity); // its work ends within the test
    }

    @Test
    public void versionRulesChooseTheUpdate() throws Exception {
        assertTrue(new File(context.getFilesDir(), "configuration.xml").createNewFile());
        // Version "298\n" starts the game with no dialog, and so does a missing version file,
        // which the host answers with 404.
        put("version", "298\n");
        assertGameStarts(launch());

        new File(host.getRoot(), "version").delete();
        assertGameStarts(launch());

        // "299\n" and unparsable text both bring the update dialog; declining it starts the game.
        for (String version : new String[] {"299\n", "not a number\n"}) {
            put("version", version);
            UpdaterActivity activity = launch();
            dialog("New version is available. Do you want to update?")
                    .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            assertGameStarts(activity);
        }
    }

    @Test
    public void noConnectionAsksToRetryAndRetryChecksAgain() throws Exception {
        assertTrue(new File(context.getFilesDir(), "configuration.xml").createNewFile());
        // With the host down, the update check cannot connect.
        FilesHost.stop();
        UpdaterActivity activity;
        try {
            activity = launch();
            // Waits inside try, so the host stays down for the whole check; finally restarts it
            // even if this fails.
            until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        } finally {
            FilesHost.serve(host.getRoot());
        }
        // The positive button retries; with the host back, the game starts.
        dialog("Failed to check for application update. Please check your connection.")
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertGameStarts(activity);
    }

    @Test
    public void appUpdateInstallsTheDownloadedApk() throws Exception {
        put("version", "299");
        byte[] apk = {'P', 'K', 5, 6, 0, 0};
        // The space in the name shows as %20 in the installer's URI.
        File downloaded = new File(context.getFilesDir(), "external/Game Mobile.apk");
        // through DownloadManager, then through the direct download when it reports an unknown error or the
        // download is removed while it is awaited
        for (int reason : new int[] {0, DownloadManager.ERROR_UNKNOWN, DownloadService.REMOVED}) {
            // Rewritten, and the old copy deleted, each round, so each round's file must come from
            // its own download.
            Files.write(new File(host.getRoot(), "Game Mobile.apk").toPath(), apk);
            downloaded.delete();
            // 0 lets the DownloadManager download succeed. ERROR_UNKNOWN fails it, and REMOVED
            // removes it, so the app's direct download has to deliver the file.
            DownloadService.failNextWith = reason;
            launch();
            dialog("New version is available. Do you want to update?")
                    .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Peeks without consuming; the next line takes the intent.
            until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
            Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, installer.getAction());
            assertEquals("application/vnd.android.package-archive", installer.getType());
            // The installer gets a content URI under the provider's authority, not a file path.
            assertEquals("content://online.belsazo.kop_android.provider/external/Game%20Mobile.apk",
                    installer.getData().toString());
            // The installer is allowed to read that URI.
            assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));
        }
    }

    @Test
    public void appUpdateReportsDownloadFailures() throws Exception {
        put("version", "299");
        // No apk on the host: its 404 is shown through downloading_failed.
        assertAppUpdateFails(context.getString(R.string.downloading_failed, 404L));

        // a later try asks the host again: the direct download from a host that sends no file size
        put("Game Mobile.apk", "PK");
        // Below 0, so the host sends no Content-Length header.
        FilesHost.lengths.put("Game Mobile.apk", -1L);
        // Fails the DownloadManager download, so the direct download runs and meets the missing
        // length.
        DownloadService.failNextWith = DownloadManager.ERROR_UNKNOWN;
        assertAppUpdateFails(context.getString(R.string.download_alt_content_length));
    }

    /**
     * Waits for the exact failure text, then checks that neither an installer nor the game was
     * started.
     */
    private void assertAppUpdateFails(String message) {
        UpdaterActivity activity = launch();
        dialog("New version is available. Do you want to update?")
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView text = activity.findViewById(R.id.textViewMain);
        until(() -> text.getText().toString().equals(message));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void dataUpdateDownloadsVerifiesAndHandsTheDataToTheUpdater() throws Exception {
        put("version", "298");
        // The part's digest has a hex form beginning with 0, and the part must still verify and be
        // kept.
        byte[] first = partWhoseMd5BeginsWithZero();
        putPart(1, first);
        putPart(2, "second part".getBytes(StandardCharsets.UTF_8));
        // Part 3 is missing, so parts stop after 2; part 4 is never stored.
        putPart(4, "after the first missing part".getBytes(StandardCharsets.UTF_8));
        UpdaterActivity activity = launch();
        assertGameStarts(activity);

        File external = new File(context.getFilesDir(), "external");
        assertArrayEquals(first, Files.readAllBytes(new File(external, "mobile.zip.1").toPath()));
        // Each verified part's .md5 is stored beside it.
        assertTrue(new File(external, "mobile.zip.2.md5").exists());
        assertFalse(new File(external, "mobile.zip.4").exists());
        // The cacert.pem asset is copied into the files dir.
        try (InputStream asset = context.getAssets().open("cacert.pem")) {
            assertArrayEquals(asset.readAllBytes(),
                    Files.readAllBytes(new File(context.getFilesDir(), "cacert.pem").toPath()));
        }
        // Runs the remaining posted updates, so the final text and progress are on screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Updating the game data", activity.<TextView>findViewById(R.id.textViewMain).getText());
        assertEquals(100, activity.<ProgressBar>findViewById(R.id.progressBar).getProgress());
    }

    @Test
    public void dataUpdateNeedsSevenGigabytes() throws Exception {
        // Less space than the 8,000,000,000 given by default: the updater stops before it creates
        // the external dir.
        DownloadService.giveFreeSpace(context, 6_000_000_000L);
        put("version", "298");
        putPart(1, "part".getBytes(StandardCharsets.UTF_8));
        UpdaterActivity activity = launch();
        TextView text = activity.findViewById(R.id.textViewMain);
        until(() -> text.getText().toString().equals(context.getString(R.string.not_enough_space)));
        assertFalse(new File(context.getFilesDir(), "external").exists());
    }

    @Test
    public void corruptedPartIsDeletedAndDownloadedAgainOnRetry() throws Exception {
        put("version", "298");
        byte[] part = "the part".getBytes(StandardCharsets.UTF_8);
        putPart(1, part);
        // Overwrites the part after its .md5 was written from the good bytes, so verification
        // fails.
        put("mobile.zip.1", "a corrupted part");
        UpdaterActivity activity = launch();
        AlertDialog corrupted = dialog("Downloaded file is corrupted!");
        assertEquals(context.getString(R.string.verifying_failed_mismatch),
                activity.<TextView>findViewById(R.id.textViewMain).getText().toString());

        // Good bytes back on the host before the retry; the stored part afterwards equals them.
        putPart(1, part);
        corrupted.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertGameStarts(activity);
        assertArrayEquals(part,
                Files.readAllBytes(new File(context.getFilesDir(), "external/mobile.zip.1").toPath()));
    }

    @Test
    public void interruptedPartDownloadLeavesNoPartBehind() throws Exception {
        put("version", "298");
        byte[] part = "the part".getBytes(StandardCharsets.UTF_8);
        putPart(1, part);
        // "the part" is 8 bytes but 108 are announced, so the reader meets the end early.
        FilesHost.lengths.put("mobile.zip.1", part.length + 100L); // the connection ends before the whole part
        // Forces the direct download, whose short read gives download_alt_read.
        DownloadService.failNextWith = DownloadManager.ERROR_UNKNOWN;
        TextView text = launch().findViewById(R.id.textViewMain);
        until(() -> text.getText().toString().equals(context.getString(R.string.download_alt_read)));
        assertFalse(new File(context.getFilesDir(), "external/mobile.zip.1").exists());
    }

    private UpdaterActivity launch() {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Checks that the manifest's launcher is the updater.
        assertEquals(UpdaterActivity.class.getName(), launcher.getComponent().getClassName());
        // Not idled by setup(), so that the screen's first message is seen
        return Robolectric.buildActivity(UpdaterActivity.class, launcher).create().start().resume().get();
    }

    /** Waits for a dialog not yet seen: an answered one is dismissed only when the looper runs again. */
    private AlertDialog dialog(String message) {
        // The dialog must be the latest, not the one handled before, and showing.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog() != seenDialog
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        seenDialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(seenDialog).getMessage().toString());
        return seenDialog;
    }

    private static void assertGameStarts(UpdaterActivity activity) {
        // Waits for both the game's intent and the updater finishing.
        until(() -> shadowOf(activity).peekNextStartedActivity() != null && activity.isFinishing());
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        // Exact flags: no other flag may be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME, game.getFlags());
    }

    /**
     * Fails with "timed out" after 20 s.
     */
    private static void until(BooleanSupplier condition) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Idle means work may still come from download threads, so it sleeps 10 ms instead of
            // spinning.
            if (looper.isIdle()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            } else {
                looper.runOneTask();
            }
        }
    }

    private void put(String name, String content) throws Exception {
        Files.write(new File(host.getRoot(), name).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private void putPart(int index, byte[] content) throws Exception {
        Files.write(new File(host.getRoot(), "mobile.zip." + index).toPath(), content);
        // Lowercase hex digest with a trailing newline, stored as the part's .md5 file.
        put("mobile.zip." + index + ".md5", md5(content) + "\n");
    }

    private static String md5(byte[] content) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
            // %02x keeps leading zeros, so the 16 digest bytes always give 32 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static byte[] partWhoseMd5BeginsWithZero() throws Exception {
        for (int i = 0; ; ++i) {
            // Tries "first part 0", "first part 1" and so on until a digest's hex begins with 0.
            byte[] part = ("first part " + i).getBytes(StandardCharsets.UTF_8);
            if (md5(part).startsWith("0")) {
                return part;
            }
        }
    }
}
