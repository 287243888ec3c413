/*
 * Shows the details of one Alianza and, when a token is given, a button that asks the server for a
 * redemption code. The caller owns three MutableState holders, and this card writes to all of
 * them. generando marks a request in flight, canje receives the response body, and showQr is set
 * true once a body has arrived. A tap checks generando, sets it, and enqueues the call. The
 * callback always clears generando, and on success it stores the body and then raises showQr.
 */
package com.example.falalapp.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.falalapp.model.Alianza
import com.example.falalapp.network.ApiClient
import com.example.falalapp.ui.component.FalalImage
import com.example.falalapp.ui.component.PhosphorIcon
import com.example.falalapp.ui.theme.FalalaBlue
import com.example.falalapp.ui.theme.FalalaBlueLight
import com.example.falalapp.ui.theme.TextPrimary
import com.example.falalapp.ui.theme.TextSecondary
import com.example.falalapp.util.SoundManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * A null imagenUrl leaves out the image and its gap. A null token leaves out the whole redemption
 * button, so a card without a token is display-only.
 */
@Composable internal fun AlianzaCard(
    alianza: Alianza,
    imagenUrl: String?,
    token: String?,
    canje: MutableState<Map<String, Any?>?>,
    generando: MutableState<Boolean>,
    showQr: MutableState<Boolean>
) {
    // The two padding calls add up, giving 20dp on each side and 32dp below the last child.
    Column(
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 0.dp).padding(bottom = 32.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The spacer sits inside this branch so that no empty gap remains when there is no image.
        if (imagenUrl != null) {
            FalalImage(
                model = imagenUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxWidth().height(200.dp).clip(RoundedCornerShape(16.dp))
            )
            Spacer(Modifier.height(16.dp))
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the title column all the width the badge does not use, which keeps
            // the badge at its natural size on the right.
            Column(Modifier.weight(1f)) {
                Text(alianza.titulo, color = TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                // A null or blank place name skips both the text and its 4dp spacer.
                if (!alianza.lugarNombre.isNullOrBlank()) { Spacer(Modifier.height(4.dp)); Text(alianza.lugarNombre, color = TextSecondary, fontSize = 13.sp) }
            }
            if (alianza.descuentoPct != null) {
                Box(Modifier.clip(RoundedCornerShape(14.dp)).background(Color(0xFFE8F5E9)).padding(horizontal = 14.dp, vertical = 8.dp)) {
                    // With descuentoPct = 15 this shows "-15%" on one line and "OFF" under it,
                    // with a 20sp line height keeping the two lines tight.
                    Text("-${alianza.descuentoPct}%\nOFF", color = Color(0xFF5DA310), fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center, lineHeight = 20.sp)
                }
            }
        }
        if (!alianza.descripcion.isNullOrBlank()) {
            Spacer(Modifier.height(14.dp))
            Text(alianza.descripcion, color = Color(0xFF374151), fontSize = 14.sp, lineHeight = 21.sp)
        }
        if (!alianza.cupon.isNullOrBlank()) {
            Spacer(Modifier.height(14.dp))
            // SpaceBetween keeps the label at the left edge and the coupon code at the right edge
            // of the full-width row.
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color(0xFFF4F4F4)).padding(horizontal = 16.dp, vertical = 12.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text("Cupón:", color = TextSecondary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                Text(alianza.cupon, color = FalalaBlue, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 2.sp)
            }
        }
        if (!alianza.descuentoDetalle.isNullOrBlank()) {
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                PhosphorIcon(name = "\ue2ce", size = 14.sp, color = Color(0xFF9CA3AF))
                Spacer(Modifier.width(6.dp)); Text(alianza.descuentoDetalle, color = TextSecondary, fontSize = 13.sp)
            }
        }

        // === BOTÓN GENERAR CANJE ===
        if (token != null) {
            Spacer(Modifier.height(20.dp))
            Button(
                onClick = {
                    if (generando.value) return@Button
                    SoundManager.tap()
                    generando.value = true
                    ApiClient.get().generarCanjeAlianza(token, alianza.id).enqueue(object : Callback<Map<String, Any?>> {
                        override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                            // The flag is cleared before the success check, so every response
                            // re-enables the button, including unsuccessful ones.
                            generando.value = false
                            // A non-2xx status or an empty body leaves canje and showQr as they
                            // were, and no message is shown.
                            if (response.isSuccessful && response.body() != null) {
                                // canje is set before showQr, so anything that reacts to showQr
                                // already finds the body in place.
                                canje.value = response.body()
                                showQr.value = true
                            }
                        }
                        override fun onFailure(call: Call<Map<String, Any?>>, t: Throwable) {
                            // A network failure only resets the flag, and the throwable is
                            // dropped.
                            generando.value = false
                        }
                    })
                },
                modifier = Modifier.fillMaxWidth().height(50.dp),
                enabled = !generando.value,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = FalalaBlueLight, contentColor = FalalaBlue)
            ) {
                // While a request is pending, the button content becomes a small spinner in place
                // of the icon and label.
                if (generando.value) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp, color = FalalaBlue)
                } else {
                    PhosphorIcon(name = "qr-code", size = 18.sp, color = FalalaBlue)
                    Spacer(Modifier.width(8.dp))
                    Text("Generar código de canje", fontWeight = FontWeight.Bold, fontSize = 15.sp)
                }
            }
        }
    }
}
