// Stand-in for androidx.credentials (sign-in service): the user cancelled a request for a credential.
package androidx.credentials.exceptions;

public class GetCredentialCancellationException extends GetCredentialException {
    public GetCredentialCancellationException(String message) {
        super(message);
    }
}
