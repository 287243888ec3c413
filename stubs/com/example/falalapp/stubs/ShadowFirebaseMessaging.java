// Stand-in (test side) for Firebase Cloud Messaging's token service; see the class comment below.
package com.example.falalapp.stubs;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * STAND-IN (test side only) for Firebase Cloud Messaging's token service, which can't be had
 * here. A Robolectric shadow, applied to every test in src/test/resources/robolectric.properties:
 * FirebaseMessaging.getInstance() gives an instance without a FirebaseApp behind it, and
 * getToken() completes at once with {@link #token}, so the app's code that asks for the token runs
 * on and sends it to the backend.
 */
@Implements(FirebaseMessaging.class)
public class ShadowFirebaseMessaging {
    public static String token = "fcm-token-del-dispositivo-de-prueba";

    @Implementation
    public static FirebaseMessaging getInstance() {
        return Shadow.newInstanceOf(FirebaseMessaging.class);
    }

    @Implementation
    protected Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
