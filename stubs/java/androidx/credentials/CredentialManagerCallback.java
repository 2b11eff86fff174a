// Stand-in for androidx.credentials (sign-in service): how a request's answer comes back.
package androidx.credentials;

public interface CredentialManagerCallback<R, E> {
    void onResult(R result);

    void onError(E e);
}
