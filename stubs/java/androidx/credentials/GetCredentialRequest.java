// Stand-in for androidx.credentials (sign-in service): a request for a credential. The device's stand-in
// answers any request with what it holds, so the options are not kept.
package androidx.credentials;

public final class GetCredentialRequest {
    public static final class Builder {
        public Builder addCredentialOption(CredentialOption credentialOption) {
            return this;
        }

        public GetCredentialRequest build() {
            return new GetCredentialRequest();
        }
    }
}
