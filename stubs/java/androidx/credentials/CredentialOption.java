// Stand-in for androidx.credentials (sign-in service): the kind of credential that a request asks for.
package androidx.credentials;

public abstract class CredentialOption {
}
