// Stand-in for Google ID (sign-in service): a request option for signing in with Google.
package com.google.android.libraries.identity.googleid;

import androidx.credentials.CredentialOption;

public final class GetSignInWithGoogleOption extends CredentialOption {
    public static final class Builder {
        public Builder(String serverClientId) {
        }

        public GetSignInWithGoogleOption build() {
            return new GetSignInWithGoogleOption();
        }
    }
}
