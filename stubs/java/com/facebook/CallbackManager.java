// Stand-in for Facebook Login (sign-in service): hands activity results on to the login's callbacks.
// Nothing starts the Facebook login in this app, so no result is taken here.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
