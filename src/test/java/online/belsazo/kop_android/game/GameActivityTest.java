/*
 * Tests the game activity's bridge methods under Robolectric: analytics events, the web popup,
 * sign-in results, view intents, keyboard height and cutout height. Each test builds the activity
 * with setup() and reads what the game receives from the captured standard output. Analytics and
 * crash reports are checked through Robolectric's log under their tags. Standard output and the
 * device credential are set per test and restored afterwards.
 */
package online.belsazo.kop_android.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.InsetsState;
import android.view.Surface;
import android.view.View;
import android.view.ViewRootImpl;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CustomCredential;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import online.belsazo.kop_android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * Kept so restore() can put the real standard output back after each test.
     */
    private final PrintStream stdout = System.out;
    /** What the native game prints of the calls that it receives. */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private GameActivity game;

    @Before
    public void startGame() {
        // Autoflush, so each printed call is in the buffer as soon as it is printed.
        System.setOut(new PrintStream(received, true));
        // The same flags the updater checks when it starts the game.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
    }

    @After
    public void restore() {
        System.setOut(stdout);
        // Clears the credential set by the sign-in test, so later tests start with none.
        CredentialManager.setDeviceCredential(null, false);
    }

    @Test
    public void macAddressComesFromTheInstallationIdOffTheMainThread() throws Exception {
        // One-element array, since the lambda cannot assign a local variable.
        String[] address = new String[1];
        Thread gameThread = new Thread(() -> address[0] = GameActivity.getMacAddress());
        gameThread.start();
        // join() makes the thread's write visible before the assertion.
        gameThread.join();
        // Eight pairs of uppercase hex digits joined by seven hyphens, 23 characters in all; the
        // same call on the test's main thread gives "".
        assertTrue(address[0], address[0].matches("([0-9A-F]{2}-){7}[0-9A-F]{2}"));
        assertEquals("", GameActivity.getMacAddress());
    }

    @Test
    public void logEventSendsTheEventWithItsParametersToAnalytics() {
        assertTrue(game.logEvent("level_up", new String[] {"level", "mode"}, new String[] {"3", "arena"}));
        // Empty arrays, and names and values of different lengths, return false and log nothing,
        // as the count of one event shows.
        assertFalse(game.logEvent("empty", new String[0], new String[0]));
        assertFalse(game.logEvent("mismatched", new String[] {"level"}, new String[] {"3", "arena"}));
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("FirebaseAnalytics");
        assertEquals(1, events.size());
        assertTrue(events.get(0).msg,
                events.get(0).msg.matches("level_up Bundle\\[\\{(level=3, mode=arena|mode=arena, level=3)}]"));
    }

    @Test
    public void webPopupShowsThePageAndItsTitleUntilClosed() {
        game.openWebPopup("https://example.com/news");
        // Runs the posted work that shows the popup.
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View popupView = popup.getContentView();
        WebView webView = popupView.findViewById(R.id.webView);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals("https://example.com/news", shadowOf(webView).getLastLoadedUrl());
        // Calls the chrome client the activity installed, as if the page had reported its title.
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "News");
        assertEquals("News", popupView.<TextView>findViewById(R.id.webViewTitle).getText().toString());
        popupView.findViewById(R.id.webViewClose).performClick();
        assertFalse(popup.isShowing());
    }

    @Test
    public void googleSignInGivesTheGameTheTokenOrTheReason() {
        Bundle token = new Bundle();
        // The id-token key of the googleid library; a custom credential carrying it yields
        // "custom-token".
        token.putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN", "custom-token");
        Bundle noToken = new Bundle();
        noToken.putString("email", "player@example.com");
        // Each case gives a credential, a cancelled flag, the expected setLoginResult text and the
        // expected prefix of the crash report, or null for no report.
        assertLogin(new GoogleIdTokenCredential("google-token"), false, "true, google-token", null);
        assertLogin(new CustomCredential("custom", token), false, "true, custom-token", null);
        assertLogin(new CustomCredential("custom", noToken), false, "false, Couldn't find token in the credential",
                "Keys: email");
        // An anonymous credential of type "password", neither a Google nor a custom one.
        assertLogin(new Credential("password", new Bundle()) {}, false,
                "false, Unsupported credential instance: password", "Type: password");
        // Null with cancelled set gives "Login cancelled" and no report; null without it gives "No
        // credentials available" and a report.
        assertLogin(null, true, "false, Login cancelled", null);
        assertLogin(null, false, "false, No credentials available", "No credentials available");

        received.reset();
        // Any provider but "google" prints nothing and opens no popup.
        game.loginTPA("facebook");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", received.toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }

    private void assertLogin(Credential credential, boolean cancelled, String result, String crashReport) {
        CredentialManager.setDeviceCredential(credential, cancelled);
        // Both the output and the log are cleared, so only this login's call and reports are
        // checked.
        received.reset();
        ShadowLog.clear();
        game.loginTPA("google");
        // Lets the credential result reach the game on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // trim() drops the newline that println adds.
        assertEquals("setLoginResult(" + result + ")", received.toString().trim());
        List<ShadowLog.LogItem> reports = ShadowLog.getLogsForTag("FirebaseCrashlytics");
        if (crashReport == null) {
            assertTrue(reports.isEmpty());
        } else {
            // Only the first report is checked, by prefix: for example "Keys: email" for a
            // credential lacking the token key.
            assertTrue(reports.get(0).throwable.getMessage(),
                    reports.get(0).throwable.getMessage().startsWith(crashReport));
        }
    }

    @Test
    public void openUriStartsAViewIntent() {
        game.openUri("https://example.com/shop");
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.com/shop"), intent.getData());
    }

    @Test
    public void keyboardHeightIsReportedOnEachLayoutChange() {
        // This call prints nothing itself, as the exact expected output shows; each global layout
        // after it prints one height.
        game.getKeyboardHeight();
        View content = game.getWindow().getDecorView().findViewById(android.R.id.content);
        Rect frame = new Rect();
        game.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // Content exactly as tall as the visible frame gives height 0.
        content.layout(0, 0, frame.width(), frame.height());
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        // the root view reaching 300 pixels beyond the visible frame, as behind a keyboard
        content.layout(0, 0, frame.width(), frame.height() + 300);
        // Content 300 pixels taller than the frame gives 300: the height is the content's height
        // minus the frame's.
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals("setKeyboardHeight(0)\nsetKeyboardHeight(300)\n", received.toString());
    }

    @Test
    public void cutoutHeightIsTheSafeInsetOnTheRotatedTop() {
        // The window asks to draw into short-edge cutouts.
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                game.getWindow().getAttributes().layoutInDisplayCutoutMode);
        // No cutout is reported yet, so the height is 0.
        assertEquals(0, game.getCutoutHeight());

        ViewRootImpl window = game.getWindow().getDecorView().getViewRootImpl();
        // A copy of the current insets, so only the cutout differs.
        InsetsState state = new InsetsState(window.getInsetsController().getState(), true);
        // Insets.of takes left, top, right, bottom: 10, 20, 30, 40.
        state.setDisplayCutout(new DisplayCutout(Insets.of(10, 20, 30, 40), null, null, null, null));
        window.getInsetsController().onStateChanged(state);
        // Delivers the new insets to the views before the display is rotated.
        shadowOf(Looper.getMainLooper()).idle();
        int[] rotations = {Surface.ROTATION_0, Surface.ROTATION_90, Surface.ROTATION_180, Surface.ROTATION_270};
        // Rotation 0 takes the top (20), 90 the left (10), 180 the bottom (40) and 270 the right
        // (30).
        int[] insets = {20, 10, 40, 30};
        for (int i = 0; i < rotations.length; ++i) {
            shadowOf(game.getDisplay()).setRotation(rotations[i]);
            assertEquals(insets[i], game.getCutoutHeight());
        }
    }
}
