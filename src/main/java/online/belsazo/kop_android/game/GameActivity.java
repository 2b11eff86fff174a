/*
 * Adds Android services to the SDL activity: analytics events, an identifier shaped like a MAC
 * address built from the Firebase installation id, in-app web popups, external links, keyboard and
 * display-cutout measurements, and Google or Facebook sign-in. Results go back to native code
 * through the two static native methods: setKeyboardHeight from a layout listener and
 * setLoginResult from the sign-in callbacks. onCreate must run before logEvent or loginWithGoogle,
 * because it creates the analytics and credential manager instances they use. The callback manager
 * field links the Facebook login popup, which creates it, to onActivityResult, which forwards
 * activity results to it.
 */
package online.belsazo.kop_android.game;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.util.Base64;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.installations.FirebaseInstallations;

import java.math.BigInteger;
import java.util.concurrent.Executor;

import online.belsazo.kop_android.R;

import org.libsdl.app.SDLActivity;

public class GameActivity extends SDLActivity {
    /**
     * Set in onCreate; logEvent dereferences it without a null check.
     */
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Blocks on the installation id task with Tasks.await, which throws when run on the main
     * thread; any such exception, a decode failure, or too short a result makes the method return
     * an empty string.
     */
    public static String getMacAddress() {
        try {
            String uniqueInstallationId = Tasks.await(FirebaseInstallations.getInstance().getId());

            // Decodes the URL-safe Base64 id to bytes and reads them as a positive number, so
            // leading zero bytes are dropped from the uppercase hex text.
            String encoded = new BigInteger(1, Base64.decode(
                    uniqueInstallationId, Base64.URL_SAFE)).toString(16).toUpperCase();
            StringBuilder sb = new StringBuilder(encoded);
            // Each insert lengthens the string by one, so stepping by 3 puts a dash after every
            // two hex digits: "ABCDEF" becomes "AB-CDEF" at i=2 and then "AB-CD-EF" at i=5.
            for (int i = 2; i < sb.length(); i+=3) {
                sb.insert(i, '-');
            }

            // Cut the end of the encoded string to match the length of a MAC address
            return sb.substring(0, 23);
        } catch (Exception e) {
            // This is also the result when the dashed text is shorter than 23 characters, because
            // substring throws and the exception is caught here.
            return "";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Needed before loginWithGoogle, which calls getCredentialAsync on this instance.
        credentialManager = CredentialManager.create(this);
    }

    /**
     * Stays null until loginWithFacebook runs, so onActivityResult skips forwarding before then.
     */
    private CallbackManager callbackManager;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (callbackManager != null) {
            // Passes the result to the Facebook SDK first so its registered callback can report
            // the login outcome, then lets SDL handle the same result.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressWarnings("deprecation")
    public void getKeyboardHeight() {
        Window rootWindow = getWindow();
        View rootView = rootWindow.getDecorView().findViewById(android.R.id.content);
        // Each call adds one more listener and none is removed. Every layout pass reports the root
        // view height minus the visible frame height: with a root of 2000 px and a visible frame
        // of 1200 px it reports 800, and with no keyboard shown it reports about 0.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect rectangle = new Rect();
            rootWindow.getDecorView().getWindowVisibleDisplayFrame(rectangle);
            int screenHeight = rootView.getHeight();
            int visibleHeight = rectangle.bottom - rectangle.top;
            // The error is swallowed so a layout pass does not crash when the native method is not
            // linked.
            try {
                setKeyboardHeight(screenHeight - visibleHeight);
            }
            catch (UnsatisfiedLinkError ignored) {
            }
        });
    }

    public void openUri(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Any scheme Uri.parse accepts is passed to the system. startActivity throws if no app can
        // handle the intent.
        startActivity(intent);
    }

    public boolean logEvent(String eventName, String[] argNames, String[] argValues) {
        // Rejects empty or mismatched arrays without logging: two names with one value return
        // false.
        if (argNames.length == 0 || argNames.length != argValues.length) {
            return false;
        }
        Bundle parameters = new Bundle();
        for (int i = 0; i < argNames.length; i++) {
            // Every value goes in as a string parameter; a repeated name keeps only its last
            // value.
            parameters.putString(argNames[i], argValues[i]);
        }
        firebaseAnalytics.logEvent(eventName, parameters);
        return true;
    }

    public void openWebPopup(String url) {
        // Views must be built on the UI thread, so the whole popup is set up inside runOnUiThread
        // and this method returns at once.
        runOnUiThread(() -> {
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService( LAYOUT_INFLATER_SERVICE );
            View popupView = layoutInflater.inflate(R.layout.webview, null);
            // The popup fills the window and is focusable, so it takes input until the close
            // button dismisses it.
            final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            popupWindow.showAtLocation(getContentView(), Gravity.NO_GRAVITY, 0, 0);

            TextView titleElement = popupView.findViewById(R.id.webViewTitle);

            WebView webView = popupView.findViewById(R.id.webView);
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            // The title is set both when the page title arrives and again when loading finishes,
            // so it follows redirects and late title changes.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    titleElement.setText(view.getTitle());
                }
            });
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    titleElement.setText(title);
                }
            });
            webView.loadUrl(url);

            Button closeButton = popupView.findViewById(R.id.webViewClose);
            closeButton.setOnClickListener((v) -> popupWindow.dismiss());
        });
    }

    /**
     * Only "google" starts a sign-in; any other value, "facebook" included, does nothing and sends
     * no login result.
     */
    public void loginTPA(String provider) {
        if ("google".equals(provider)) {
            loginWithGoogle();
        }
        else if ("facebook".equals(provider)) {
            // Facebook login is not started from here
        }
    }

    private static final String SERVER_CLIENT_ID = "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";
    static native void setKeyboardHeight(int height);
    /**
     * The one channel for sign-in outcomes: success passes a token, failure passes a readable
     * message.
     */
    static native void setLoginResult(boolean isSuccess, String token);

    private CredentialManager credentialManager;

    private void loginWithGoogle() {
        GetSignInWithGoogleOption googleIdOption = new GetSignInWithGoogleOption.Builder(SERVER_CLIENT_ID)
                .build();

        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(googleIdOption)
                .build();

        CancellationSignal cancellationSignal = new CancellationSignal();
        // The main executor runs the callback on the UI thread.
        Executor executor = ContextCompat.getMainExecutor(this);

        credentialManager.getCredentialAsync(this, request, cancellationSignal, executor,
            new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
            @Override
            public void onResult(GetCredentialResponse getCredentialResponse) {
                Credential credential = getCredentialResponse.getCredential();
                // A typed Google credential gives its ID token directly. A CustomCredential is
                // searched for the same token under the library's bundle key.
                if (credential instanceof GoogleIdTokenCredential) {
                    String idToken = ((GoogleIdTokenCredential) credential).getIdToken();
                    setLoginResult(true, idToken);
                } else if (credential instanceof CustomCredential) {
                    String token = credential.getData().getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN");
                    if (token != null) {
                        setLoginResult(true, token);
                    } else {
                        // Records only the bundle's key names, not its values, so the report shows
                        // what the credential held without the data.
                        FirebaseCrashlytics.getInstance().recordException(new Exception(String.format(
                                "Keys: %s", String.join(", ", credential.getData().keySet()))));
                        setLoginResult(false, "Couldn't find token in the credential");
                    }
                } else {
                    FirebaseCrashlytics.getInstance().recordException(new Exception(
                            String.format("Type: %s, java type: %s",
                                    credential.getType(), credential.getClass().getName()
                            )));
                    setLoginResult(false, String.format(
                            "Unsupported credential instance: %s",
                            credential.getType()));
                }
            }

            @Override
            public void onError(@NonNull GetCredentialException e) {
                // A user cancel is reported to native code but not to Crashlytics; all other
                // errors are recorded and their message is passed on.
                if (e instanceof GetCredentialCancellationException) {
                    setLoginResult(false, "Login cancelled");
                }
                else {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    setLoginResult(false, e.getMessage());
                }
            }
            });
    }

    private void loginWithFacebook() {
        runOnUiThread(() -> {
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService( LAYOUT_INFLATER_SERVICE );
            View popupView = layoutInflater.inflate(R.layout.facebook_login, null);
            final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            popupWindow.showAtLocation(getContentView(), Gravity.NO_GRAVITY, 0, 0);

            Button closeButton = popupView.findViewById(R.id.facebookLoginClose);
            closeButton.setOnClickListener((v) -> popupWindow.dismiss());

            // A new callback manager replaces the old one on each call, so onActivityResult
            // forwards only to the latest popup's callback.
            callbackManager = CallbackManager.Factory.create();
            final LoginButton loginButton = popupView.findViewById(R.id.login_button);
            loginButton.setPermissions("email");

            loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(@NonNull LoginResult loginResult) {
                    // Sends the user id and access token joined by "|", e.g. "123|abc".
                    setLoginResult(true, String.format("%s|%s", loginResult.getAccessToken().getUserId(),
                            loginResult.getAccessToken().getToken()));
                }

                @Override
                public void onCancel() {
                    setLoginResult(false, "Login cancelled");
                }

                @Override
                public void onError(@NonNull FacebookException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    setLoginResult(false, "Unknown credential exception");
                }
            });
        });
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // From API 28 the window may draw into the cutout on short edges, which is why
        // getCutoutHeight is needed to keep content clear of it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
    }

    @SuppressWarnings("deprecation")
    public int getCutoutHeight()
    {
        // Before API 28 there is no cutout API, so 0 is returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return 0;
        }

        Display display = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            display = getDisplay();
        }
        else {
            display = getWindowManager().getDefaultDisplay();
        }
        if (display == null) {
            return 0;
        }

        final DisplayCutout cutout = getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
        if (cutout == null) {
            return 0;
        }

        // Maps the rotation to the edge where the device's natural top now sits: at ROTATION_90
        // the top is on the left, so the left inset is returned. Unknown values fall through to
        // the top inset.
        int rotation = display.getRotation();

        switch (rotation) {
            default:
            case Surface.ROTATION_0:
                return cutout.getSafeInsetTop();
            case Surface.ROTATION_90:
                return cutout.getSafeInsetLeft();
            case Surface.ROTATION_180:
                return cutout.getSafeInsetBottom();
            case Surface.ROTATION_270:
                return cutout.getSafeInsetRight();
        }
    }
}
