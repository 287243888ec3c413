package com.example.falalapp.util

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.os.Build
import androidx.core.content.ContextCompat
import com.example.falalapp.UserProfile
import com.google.android.gms.location.LocationServices
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

/**
 * Resuelve la ciudad actual del usuario en una sola llamada (best-effort).
 * Si no hay permiso o falla algo, devuelve null.
 *
 * También guarda lat/lng de la última ubicación conocida en el perfil.
 */
object UbicacionOnce {

    val PERMISOS = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )

    /**
     * Either fine or coarse permission is enough.
     */
    fun tienePermiso(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /**
     * The lint check is suppressed because tienePermiso is checked first.
     */
    @SuppressLint("MissingPermission")
    suspend fun resolverCiudad(context: Context): String? {
        if (!tienePermiso(context)) return null
        val perfil = UserProfile(context)
        return try {
            val fused = LocationServices.getFusedLocationProviderClient(context)
            // With no cached fix this returns null, and nothing is saved.
            val loc = fused.lastLocation.await() ?: return null
            // Guardar lat/lng en el perfil
            perfil.saveLocation(loc.latitude, loc.longitude)
            withContext(Dispatchers.IO) {
                val geo = Geocoder(context, Locale.getDefault())
                // On API 33+ the city arrives later in the callback. This call returns null even
                // when the city is saved, so callers read the city from the profile.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // La ciudad se guarda de forma asíncrona en el callback; aquí se devuelve null
                    geo.getFromLocation(loc.latitude, loc.longitude, 1) { addrs ->
                        addrs.firstOrNull()?.locality?.let { perfil.saveCiudad(it) }
                    }
                    null
                } else {
                    @Suppress("DEPRECATION")
                    val addrs = geo.getFromLocation(loc.latitude, loc.longitude, 1)
                    val ciudad = addrs?.firstOrNull()?.locality
                    ciudad?.let { perfil.saveCiudad(it) }
                    ciudad
                }
            }
        } catch (_: Exception) {
            null
        }
    }
}
