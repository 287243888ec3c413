package com.example.falalapp

import android.Manifest
import android.app.Application
import android.location.Address
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.example.falalapp.stubs.GeocoderStandIn
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Locale

/**
 * The city picker at the first start takes the city from the fix the device holds. No size
 * qualifier: under one Robolectric never idles a dialog holding a text field (robolectric#8460).
 */
@RunWith(RobolectricTestRunner::class)
class CityFromLocationTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        startupProviders(ctx)
        TestBackend.server
    }

    private fun lugar(ciudad: String, lat: Double, lng: Double) =
        Address(Locale("es", "CO")).apply { locality = ciudad; latitude = lat; longitude = lng }

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun useMyLocationSavesTheCityOfTheDevicesFixAndClosesThePicker() {
        shadowOf(ctx.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 6.25; longitude = -75.56; time = System.currentTimeMillis() })
        GeocoderStandIn.known += listOf(lugar("Bogotá", 4.71, -74.07), lugar("Medellín", 6.24, -75.58))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        compose.waitUntil(15_000) { shows("Usar mi ubicación") }
        compose.onNodeWithText("Usar mi ubicación").performTouchInput { down(center); advanceEventTime(120); up() }
        // the system asks for the location permission and the person allows it
        compose.waitUntil(5_000) {
            shadowOf(activity).lastRequestedPermission?.requestedPermissions?.contains(Manifest.permission.ACCESS_FINE_LOCATION) == true
        }
        val pedido = shadowOf(activity).lastRequestedPermission
        shadowOf(ctx).grantPermissions(*pedido.requestedPermissions)
        compose.runOnUiThread {
            activity.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, IntArray(pedido.requestedPermissions.size))
        }
        compose.waitUntil(8_000) { !shows("¿Dónde vives?") }
        assertEquals("Medellín", UserProfile(ctx).ciudad)
    }
}
