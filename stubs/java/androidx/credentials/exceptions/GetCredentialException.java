// Stand-in for androidx.credentials (sign-in service): a request for a credential failed.
package androidx.credentials.exceptions;

public class GetCredentialException extends Exception {
    public GetCredentialException(String message) {
        super(message);
    }
}
