// Stand-in for androidx.credentials' CredentialManager, the device's credential service (sign-in service):
// it answers through the given executor with the credential that the device holds, or with the user's
// cancellation; a device with none answers that no credential is available. Only a test's or the start's own
// call puts a credential, or a cancellation, on the device.
package androidx.credentials;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import java.util.concurrent.Executor;

public final class CredentialManager {
    private static Credential deviceCredential;
    private static boolean userCancels;

    public static void setDeviceCredential(Credential credential, boolean cancelledByUser) {
        deviceCredential = credential;
        userCancels = cancelledByUser;
    }

    public static CredentialManager create(Context context) {
        return new CredentialManager();
    }

    public void getCredentialAsync(Context context, GetCredentialRequest request,
            CancellationSignal cancellationSignal, Executor executor,
            CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        Credential credential = deviceCredential;
        boolean cancelled = userCancels;
        executor.execute(() -> {
            if (cancelled) {
                callback.onError(new GetCredentialCancellationException("The user cancelled the sign-in"));
            } else if (credential == null) {
                callback.onError(new GetCredentialException("No credentials available"));
            } else {
                callback.onResult(new GetCredentialResponse(credential));
            }
        });
    }
}
