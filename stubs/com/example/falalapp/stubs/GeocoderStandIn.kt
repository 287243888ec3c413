// Stand-in (test side) for the device's geocoding service; see the class comment below.
package com.example.falalapp.stubs

import android.location.Address
import android.location.Geocoder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import kotlin.math.hypot

/**
 * STAND-IN (test side only) for the device's geocoding service behind the platform Geocoder, which
 * on a phone asks a network service. Robolectric's own Geocoder answers only what a test sets on
 * the very instance the app makes, which a test can't reach. This Robolectric shadow, applied to
 * every test in src/test/resources/robolectric.properties, answers a reverse lookup with the
 * [known] addresses nearest the point asked, up to maxResults; knowing none, with an empty list.
 */
@Implements(Geocoder::class)
class GeocoderStandIn {
    companion object {
        /** The addresses the service knows, each with its latitude and longitude; a test adds them. */
        @JvmStatic val known = mutableListOf<Address>()

        @Resetter @JvmStatic fun reset() = known.clear()
    }

    @Implementation
    protected fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int, listener: Geocoder.GeocodeListener) =
        listener.onGeocode(known.sortedBy { hypot(it.latitude - latitude, it.longitude - longitude) }.take(maxResults))
}
