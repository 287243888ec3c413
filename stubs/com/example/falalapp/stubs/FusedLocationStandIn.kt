// Stand-in (test side) for Play services' fused location; see the class comment below.
package com.example.falalapp.stubs

import android.content.Context
import android.location.LocationManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.lang.reflect.Proxy

/**
 * STAND-IN (test side only) for Google Play services' fused location, which can't be had here:
 * under Robolectric nothing answers its client. This Robolectric shadow, applied to every test in
 * src/test/resources/robolectric.properties, gives the app a client whose `lastLocation` answers
 * at once, as the fused provider does, with the newest fix the device holds: the last known
 * location of the platform LocationManager's enabled providers (Robolectric's, where a test puts a
 * fix with ShadowLocationManager.setLastKnownLocation), or null when it holds none. The app asks
 * the client for nothing else.
 */
@Implements(LocationServices::class)
class FusedLocationStandIn {
    companion object {
        @Implementation @JvmStatic
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient {
            val lm = context.getSystemService(LocationManager::class.java)!!
            return Proxy.newProxyInstance(FusedLocationProviderClient::class.java.classLoader,
                arrayOf(FusedLocationProviderClient::class.java)) { _, method, args ->
                check(method.name == "getLastLocation" && args == null) { "No está en el stand-in: ${method.name}" }
                Tasks.forResult(lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time })
            } as FusedLocationProviderClient
        }
    }
}
