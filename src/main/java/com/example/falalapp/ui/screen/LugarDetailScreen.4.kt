package com.example.falalapp.ui.screen

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.falalapp.UserProfile
import com.example.falalapp.model.Resena
import com.example.falalapp.network.ApiClient
import com.example.falalapp.ui.component.PhosphorIcon
import com.example.falalapp.ui.component.bounceClick
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

private fun mapsIntentExterno(ctx: Context, lugar: Map<String, Any?>) {
    val lat = lugar["latitud"]  as? Double
    val lon = lugar["longitud"] as? Double
    val uri = if (lat != null && lon != null) {
        // With coordinates, the label in parentheses names the pin, e.g.
        // "geo:40.4,-3.7?q=40.4,-3.7(Name)".
        Uri.parse("geo:$lat,$lon?q=$lat,$lon(${lugar["nombre"] ?: ""})")
    } else {
        // Without coordinates, geo:0,0 plus a query searches by address text, then by name.
        Uri.parse("geo:0,0?q=${Uri.encode(lugar["direccion"] as? String ?: lugar["nombre"]?.toString() ?: "")}")
    }
    // With no app for geo URIs, startActivity throws, and the fallback opens a web maps search by
    // name.
    try {
        ctx.startActivity(Intent(Intent.ACTION_VIEW, uri))
    } catch (e: Exception) {
        ctx.startActivity(Intent(Intent.ACTION_VIEW,
            Uri.parse("https://www.google.com/maps/search/?api=1&query=${Uri.encode(lugar["nombre"]?.toString() ?: "")}")))
    }
}

// Builds the full image URL for a place image file name
private fun imgUrl(fileName: String?): String? {
    if (fileName.isNullOrBlank()) return null
    // Values starting with "http" are kept as given; "a.jpg" becomes ".../places/a.jpg".
    return if (fileName.startsWith("http")) fileName
    else "https://api.example/api/imagenes/places/$fileName"
}

// Loads up to 20 reviews of the place into the given state
private fun cargarResenas(initial: Map<String, Any?>, resenas: MutableState<Resena.Lista?>) {
    // A missing or non-Double id loads nothing.
    val lid = (initial["id"] as? Double)?.toInt() ?: return
    ApiClient.get().getResenas(lid, 20).enqueue(object : Callback<Resena.Lista> {
        override fun onResponse(c: Call<Resena.Lista>, r: Response<Resena.Lista>) {
            // Only a non-null body replaces the list. Failures keep the previous value.
            r.body()?.let { resenas.value = it }
        }

        override fun onFailure(c: Call<Resena.Lista>, t: Throwable) {}
    })
}

// Toggles the favourite on the server; when the reply has no flag the local value is flipped
private fun toggleFav(
    userProfile: UserProfile,
    lugar: MutableState<Map<String, Any?>>,
    favLoading: MutableState<Boolean>,
    esFavorito: MutableState<Boolean>
) {
    // The id is read as a Double and truncated to Int. A missing or non-Double id sends no request
    // and leaves the loading flag untouched.
    val lugarId = (lugar.value["id"] as? Double)?.toInt() ?: return
    // A logged-out user sends no request.
    if (!userProfile.isLoggedIn) return
    favLoading.value = true
    val bearer = "Bearer ${userProfile.userToken}"
    ApiClient.get().toggleFavorito(bearer, lugarId).enqueue(object : Callback<Map<String, Any>> {
        override fun onResponse(c: Call<Map<String, Any>>, r: Response<Map<String, Any>>) {
            // Cleared on both paths so the loading state never sticks.
            favLoading.value = false
            // The reply's "favorito" flag wins. Without it the local value is flipped, and an
            // error reply has no body, so it also flips.
            esFavorito.value = (r.body()?.get("favorito") as? Boolean) ?: !esFavorito.value
        }

        override fun onFailure(c: Call<Map<String, Any>>, t: Throwable) {
            favLoading.value = false
        }
    })
}

@Composable
private fun LbMetricCol(icon: String, value: Int, onClick: (() -> Unit)? = null) {
    var m: Modifier = Modifier
    // The circle is clickable only when onClick is given.
    if (onClick != null) m = m.bounceClick(0.82f, onClick)
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
        Box(
            modifier = m.size(48.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.35f)),
            contentAlignment = Alignment.Center
        ) { PhosphorIcon(icon = icon, tint = Color.White, fontSize = 22.sp) }
        Text(value.toString(), color = Color.White, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp),
            style = TextStyle(shadow = Shadow(color = Color.Black.copy(alpha = 0.8f), blurRadius = 6f)))
    }
}

@Composable
private fun ActionFab(icon: String, label: String, tint: Color, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Box(
            modifier = Modifier.size(60.dp)
                .shadow(8.dp, shape = RoundedCornerShape(50))
                .clip(RoundedCornerShape(50))
                .background(Brush.linearGradient(listOf(GoldStart, GoldEnd)))
                .bounceClick(0.88f) { onClick() },
            contentAlignment = Alignment.Center
        ) { PhosphorIcon(icon = icon, tint = tint, fontSize = 26.sp) }
        Text(label, style = MaterialTheme.typography.labelSmall, color = tint)
    }
}
