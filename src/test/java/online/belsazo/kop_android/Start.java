/*
 * Launches the app's launcher activity under Robolectric and walks through its start-up while
 * printing what it shows. The main looper runs one task at a time, so each screen text, progress
 * value, started intent and dialog is seen as it changes. The first time each dialog message
 * appears, it is clicked with the chosen button. The run ends in one of two ways. An intent naming
 * a component gets that activity set up, which ends the run. Otherwise the run ends after a quiet
 * period in which nothing changes, since every change resets the shared `changed` timestamp.
 */
package online.belsazo.kop_android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import gamehost.FilesHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Starts the app as Android does, under Robolectric: {@code mvn test -Dtest=Start [-Dfolder=DIR]
 * [-Dbutton=negative]}. The files host serves DIR (stubs/host/sample by default); each text, progress value and
 * dialog of the screen is printed, and each dialog is answered with the chosen button, unless it shows again.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * A new screen, dialog or started intent restarts this period, so the run stops only after 5 s
     * with none of them.
     */
    private static final long QUIET_MILLIS = 5000;

    @Test
    public void start() throws Exception {
        FilesHost.serve(new File(System.getProperty("folder", "stubs/host/sample")));
        Context context = RuntimeEnvironment.getApplication();
        // Gives the files dir 8,000,000,000 bytes of free space; the updater tests show that
        // 6,000,000,000 instead leads to the not_enough_space message.
        DownloadService.giveFreeSpace(context, 8_000_000_000L);
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Not idled by setup(), so that each message of the screen is seen in turn
        Activity activity = Robolectric.buildActivity(activityClass(launcher), launcher)
                .create().start().postCreate(null).resume().get();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Only the property value "negative" picks the negative button; an unset or other value
        // picks positive.
        int dialogButton = "negative".equals(System.getProperty("button"))
                ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE;
        // Messages already answered: a dialog showing a message a second time is left open, so a
        // repeated retry is not clicked over and over.
        Set<String> answered = new HashSet<>();
        // The latest dialog stays the same object after it is answered, until the looper dismisses
        // it, so identity is compared to handle each dialog once.
        AlertDialog lastDialog = null;
        String screen = "";
        long changed = System.currentTimeMillis();
        while (System.currentTimeMillis() - changed < QUIET_MILLIS) {
            if (!looper.isIdle()) {
                // One task at a time, so the screen is read between tasks and no intermediate text
                // is skipped.
                looper.runOneTask();
            } else {
                // Only read when idle; this consumes the intent, so each is printed once.
                Intent started = shadowOf(activity).getNextStartedActivity();
                if (started != null) {
                    System.out.println("Started: " + started.toUri(0));
                    changed = System.currentTimeMillis();
                    // An intent without a component, such as an implicit view intent, is only
                    // printed. One naming a class is built with setup() and ends the run.
                    if (started.getComponent() != null) {
                        Robolectric.buildActivity(activityClass(started), started).setup();
                        System.out.println("The game runs.");
                        return;
                    }
                }
                // Idle looper: background threads may still post work, so wait briefly rather than
                // spin.
                Thread.sleep(10);
            }
            // For example, text "Updating the game data" at progress 100 gives "Updating the game
            // data [100%]".
            String now = activity.<TextView>findViewById(R.id.textViewMain).getText() + " ["
                    + activity.<ProgressBar>findViewById(R.id.progressBar).getProgress() + "%]";
            if (!now.equals(screen)) {
                System.out.println("Screen: " + now);
                screen = now;
                changed = System.currentTimeMillis();
            }
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
                lastDialog = dialog;
                changed = System.currentTimeMillis();
                String message = shadowOf(dialog).getMessage().toString();
                Button button = dialog.getButton(dialogButton);
                if (button.getVisibility() != View.VISIBLE) {
                    // A dialog without the chosen button falls back to the positive one.
                    button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                }
                // add() returns false for a message already answered.
                if (button.getVisibility() != View.VISIBLE || !answered.add(message)) {
                    System.out.println("Dialog: " + message + " (left open)");
                } else {
                    System.out.println("Dialog: " + message + " -> " + button.getText());
                    button.performClick();
                }
            }
        }
        System.out.println("Nothing new for " + QUIET_MILLIS / 1000 + " s: the start ends.");
    }

    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        // Throws ClassCastException if the named class is not an Activity.
        return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    }
}
