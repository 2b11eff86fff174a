// Stand-in for Firebase Installations: the installation id is random, 22 characters of URL-safe Base64,
// and the same for the whole run.
package com.google.firebase.installations;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public final class FirebaseInstallations {
    private static FirebaseInstallations instance;
    private final String id;

    private FirebaseInstallations() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        id = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    public static synchronized FirebaseInstallations getInstance() {
        if (instance == null) {
            instance = new FirebaseInstallations();
        }
        return instance;
    }

    public Task<String> getId() {
        return Tasks.forResult(id);
    }
}
