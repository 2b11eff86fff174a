// Stand-in for androidx.credentials (sign-in service): a credential of a type that a provider defines.
package androidx.credentials;

import android.os.Bundle;

public class CustomCredential extends Credential {
    public CustomCredential(String type, Bundle data) {
        super(type, data);
    }
}
