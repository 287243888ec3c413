/*
 * Shows the signed-in user the card transfers other users have sent them that are still pending,
 * and lets them accept or reject each one. One composable holds the whole screen state in
 * remembered variables: the loaded list, a loading flag, the id of the transfer being resolved,
 * and a status message. Local helpers issue asynchronous Retrofit calls through ApiClient, and
 * their callbacks write into that state, which triggers recomposition. The list is loaded once
 * when the screen enters composition. After that, accepting or rejecting a transfer removes it
 * locally instead of fetching the list again.
 */
package com.example.falalapp.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage
import coil.decode.ImageDecoderDecoder
import coil.request.ImageRequest

import com.example.falalapp.AppCache
import com.example.falalapp.UserProfile
import com.example.falalapp.model.TransferenciaPendiente
import com.example.falalapp.network.ApiClient
import com.example.falalapp.ui.component.IconBadge
import com.example.falalapp.ui.component.PhosphorIcon
import com.example.falalapp.ui.theme.bgLight
import com.example.falalapp.ui.theme.falalaBlue
import com.example.falalapp.ui.theme.falalaBorder
import com.example.falalapp.ui.theme.falalaGreen
import com.example.falalapp.ui.theme.falalaRed
import com.example.falalapp.ui.theme.surfaceW
import com.example.falalapp.ui.theme.textHint
import com.example.falalapp.ui.theme.textSecondary
import com.example.falalapp.util.SoundManager

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Bandeja de transferencias recibidas de tarjetas. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TransferenciasScreen(userProfile: UserProfile, onBack: () -> Unit) {
    // The Bearer-prefixed token is built from the profile on every recomposition and passed to
    // each ApiClient call below.
    val token = "Bearer ${userProfile.userToken}"
    // The state is held with remember, so it survives recomposition but starts over whenever the
    // screen leaves and re-enters composition.
    var items: List<TransferenciaPendiente> by remember { mutableStateOf(emptyList()) }
    // This starts as true so the spinner shows until the first response or failure arrives.
    // Nothing sets it back to true, because the list is loaded only once.
    var loading by remember { mutableStateOf(true) }
    // This holds the id of the transfer whose call is in flight, or null when idle. The guard in
    // resolver and both buttons' enabled flags read it.
    var procesando: String? by remember { mutableStateOf(null) }
    // An empty string means no message row is drawn.
    var mensaje by remember { mutableStateOf("") }

    // Fetches the received transfers asynchronously and keeps only those whose estado is exactly
    // "pendiente". For example, a body with states pendiente, aceptada and pendiente shows two
    // cards.
    fun cargar() {
        ApiClient.get().getTransferenciasRecibidas(token).enqueue(object :
            Callback<List<TransferenciaPendiente>> {
            override fun onResponse(c: Call<List<TransferenciaPendiente>>, r: Response<List<TransferenciaPendiente>>) {
                // Loading ends on any HTTP response, including error statuses. For those, body()
                // is null, so the list becomes empty and the empty state appears.
                loading = false
                items = (r.body() ?: emptyList()).filter { it.estado == "pendiente" }
            }
            override fun onFailure(c: Call<List<TransferenciaPendiente>>, t: Throwable) {
                // On a network failure the list keeps its current value (empty on first load), so
                // the empty state shows under the "Sin conexión" message.
                loading = false; mensaje = "Sin conexión"
            }
        })
    }

    // Sends either the accept or the reject call for one transfer. Both endpoints share the
    // Call<Map<String, Any>> type, so a single callback handles both outcomes.
    fun resolver(transferencia: TransferenciaPendiente, aceptar: Boolean) {
        // Only one transfer can be processed at a time
        if (procesando != null) return
        // This is set before enqueueing, so the next recomposition disables every card's buttons
        // until the callback clears it.
        procesando = transferencia.id
        val call: Call<Map<String, Any>> = if (aceptar)
            ApiClient.get().aceptarTransferencia(token, transferencia.id)
        else ApiClient.get().rechazarTransferencia(token, transferencia.id)
        call.enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(c: Call<Map<String, Any>>, r: Response<Map<String, Any>>) {
                // This is cleared first in both branches, so the buttons become usable again even
                // when the server refuses the request.
                procesando = null
                if (r.isSuccessful) {
                    if (aceptar) {
                        SoundManager.save()
                        // Once the transfer is accepted, the card belongs to this user, so the
                        // cached card data held by AppCache is invalidated.
                        AppCache.invalidateTarjetas()
                        // The leading 🎉 matters: the message row picks its green colour by
                        // checking for this prefix.
                        mensaje = "🎉 \"${transferencia.lugarNombre}\" ahora es tuya — la encuentras en Mis tarjetas"
                    } else {
                        SoundManager.tap()
                        mensaje = "Transferencia rechazada"
                    }
                    // The resolved card is dropped by id from the current list instead of
                    // reloading. If it was the last card, the empty state shows.
                    items = items.filter { it.id != transferencia.id }
                } else {
                    // The transfer stays in the list so the user can try again. For example, a 409
                    // response shows "No se pudo procesar (409)".
                    mensaje = "No se pudo procesar (${r.code()})"
                }
            }
            override fun onFailure(c: Call<Map<String, Any>>, t: Throwable) {
                procesando = null; mensaje = "Sin conexión"
            }
        })
    }

    // The constant key makes the load run once, when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { cargar() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Transferencias", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = surfaceW,
                )
            )
        },
        containerColor = bgLight,
    ) { p ->
        Column(Modifier.fillMaxSize().padding(p), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The explanation panel is drawn above every state: loading, empty or list.
            Column(Modifier.fillMaxWidth().background(Color(0xFFF4F4F4)).padding(horizontal = 20.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("¿Cómo funciona una transferencia?", color = falalaBlue,
                    fontSize = 13.sp, fontWeight = FontWeight.Bold)
                // Each pair holds an icon glyph for PhosphorIcon and the sentence shown beside it.
                listOf(
                    "\uE470" to "Otro usuario te envía una de sus tarjetas (negocio/servicio).",
                    "\uE184" to "Tú decides aceptarla o rechazarla — sin presiones.",
                    "\uE68A" to "Al aceptar, la tarjeta pasa a tu cuenta con su saldo de pauta, métricas e historial intactos.",
                ).forEach { (icon, texto) ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        PhosphorIcon(icon, tint = falalaBlue, fontSize = 14.sp)
                        Spacer(Modifier.width(8.dp))
                        Text(texto, color = Color(0xFF374251),
                            fontSize = 12.sp, lineHeight = 16.sp)
                    }
                }
            }
            // Only messages starting with 🎉 (successful acceptance) are green. Rejection and error
            // messages use the secondary text colour.
            if (mensaje.isNotBlank()) Text(mensaje, color = if (mensaje.startsWith("🎉")) Color(0xFF5DA310) else textSecondary,
                fontSize = 13.sp, fontWeight = FontWeight.Medium,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp))
            // The order of the branches matters. Loading is checked first, so the list, which is
            // empty during the first load, shows a spinner instead of the empty state.
            when {
                loading -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = falalaBlue)
                }
                // The empty state appears after a load with no pending items, after a failed load,
                // or after the last card is resolved.
                items.isEmpty() -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Column (verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    IconBadge("\uE0A0", badgeSize = 76.dp, iconSize = 34.sp, cornerRadius = 24.dp, elevation = 5.dp)
                    Spacer(Modifier.height(16.dp))
                    Text("Sin transferencias pendientes", color = textSecondary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(6.dp))
                    Text("Cuando alguien te transfiera una tarjeta aparecerá aquí.",
                        color = textHint, fontSize = 12.sp)
                } }
                else -> LazyColumn(
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    items(items, key = { it.id }) { t ->
                        val metricas = t.tarjetaMetrics
                        Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp))
                            .background(surfaceW).border(0.5.dp, falalaBorder, RoundedCornerShape(20.dp))
                            .padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // A null or empty URL falls back to a red placeholder box of the
                                // same 52 dp size, so the row layout stays the same.
                                if (!t.lugarGifUrl.isNullOrEmpty()) {
                                    // The ImageDecoderDecoder factory lets Coil decode animated
                                    // images such as GIFs instead of showing only their first
                                    // frame.
                                    AsyncImage(
                                        ImageRequest.Builder(LocalContext.current).data(t.lugarGifUrl).decoderFactory(ImageDecoderDecoder.Factory()).build(),
                                        t.lugarNombre, modifier = Modifier.size(52.dp).clip(RoundedCornerShape(10.dp))
                                    )
                                } else {
                                    Box(modifier = Modifier.size(52.dp).clip(RoundedCornerShape(10.dp))
                                        .background(falalaRed), contentAlignment = Alignment.Center) {
                                        PhosphorIcon("\uE330", tint = Color.White, fontSize = 24.sp)
                                    }
                                }
                                Spacer(Modifier.width(12.dp))
                                Column(Modifier.weight(1f)) {
                                    Text(t.lugarNombre, color = Color.Black, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                    // A missing sender phone is shown as "usuario".
                                    Text("De: ${t.fromTelefono ?: "usuario"}", color = textSecondary, fontSize = 11.sp)
                                }
                            }
                            // The divider and metrics row are drawn only when the transfer carries
                            // metrics. Each of the four values gets an equal-weight column and is
                            // shown with toString().
                            if (metricas != null) {
                                Spacer(Modifier.height(10.dp))
                                Box(Modifier.fillMaxWidth().height(0.5.dp).background(falalaBorder))
                                Spacer(Modifier.height(10.dp))
                                Row(Modifier.fillMaxWidth()) {
                                    listOf(
                                        "Saldo pauta" to metricas.saldo,
                                        "Interacciones" to metricas.interacciones,
                                        "Cobradas" to metricas.cobradas,
                                        "Recargas" to metricas.recargas,
                                    ).forEach { (l, v) ->
                                        Column(Modifier.weight(1f)) {
                                            Text(v.toString(), color = Color.Black, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                            Text(l, color = textHint, fontSize = 10.sp)
                                        }
                                    }
                                }
                            }
                            Spacer(Modifier.height(10.dp))
                            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                // Both buttons on every card are disabled while any transfer is
                                // being resolved, not just this one. This matches the early return
                                // in resolver.
                                OutlinedButton(
                                    onClick = { resolver(t, false) },
                                    enabled = procesando == null,
                                    modifier = Modifier.weight(1f),
                                    shape = RoundedCornerShape(50.dp),
                                ) {
                                    Text("Rechazar", color = falalaRed, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                                }
                                Spacer(Modifier.width(8.dp))
                                // With weights of 1.2 and 1, Aceptar gets about 55% of the width
                                // left after the 8 dp spacer.
                                Button(
                                    onClick = { resolver(t, true) },
                                    enabled = procesando == null,
                                    modifier = Modifier.weight(1.2f),
                                    shape = RoundedCornerShape(50.dp),
                                    colors = ButtonDefaults.buttonColors(containerColor = falalaGreen),
                                ) {
                                    // The spinner appears on the card whose id matches procesando,
                                    // whether that card is being accepted or rejected, because
                                    // only this button checks the id.
                                    if (procesando == t.id) CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.Black, strokeWidth = 2.dp)
                                    else Text("Aceptar", color = Color.Black, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
