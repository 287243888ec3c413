/*
 * Shows a modal bottom sheet for one transfer notification and lets the user accept or reject that
 * transfer in place. A single remembered string decides which block is shown. Null shows the
 * accept, reject and later buttons, and "cargando" keeps them visible but disabled while a request
 * is pending. The Retrofit callbacks then move it to "ok" or "error". Accepting leads to a
 * confirmation whose button calls onAccepted, while rejecting ends in onDismiss whatever the
 * server answers. Both calls send the user token from userProfile as a Bearer header.
 */
package com.example.falalapp.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.falalapp.R
import com.example.falalapp.UserProfile
import com.example.falalapp.network.ApiClient
import com.example.falalapp.ui.theme.FalalaBlue
import com.example.falalapp.ui.theme.FalalaBlueLight
import com.example.falalapp.ui.theme.TextPrimary
import com.example.falalapp.ui.theme.TextSecondary

/**
 * BottomSheet para una notificación de tipo TRANSFERENCIA.
 * Muestra el contexto del ruteo y permite aceptar o rechazar sin navegar a otra pantalla.
 *
 * Flujo: Sheet (aceptar/rechazar) → [Aceptada] → onAccepted
 *                                 → [Error]    → Cerrar
 *                                 → [Rechazada] → onDismiss
 *
 * @param transferenciaId  ID de la transferencia
 * @param titulo          Título de la notificación
 * @param cuerpo          Cuerpo con la info del a quién se rutea
 * @param onDismiss       Cierra el sheet sin hacer nada
 * @param onAccepted      Se invoca desde el botón que aparece tras aceptar
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TransferenciaNotifSheet(
    transferenciaId: String,
    titulo: String,
    cuerpo: String,
    userProfile: UserProfile,
    onDismiss: () -> Unit,
    onAccepted: () -> Unit
) {
    // Kept by remember, so it survives recomposition but starts again at null if the sheet leaves
    // composition. Only these four values are read, and any other value would fall into the button
    // branch.
    var estado by remember { mutableStateOf<String?>(null) } // null | "cargando" | "ok" | "error"
    // Only the top corners are rounded, matching a sheet that rises from the bottom edge.
    val sheetShape = androidx.compose.foundation.shape.RoundedCornerShape(
        topStart = 20.dp, topEnd = 20.dp
    )

    // Swipe or outside-tap dismissal is ignored while a request is in flight, so the sheet cannot
    // close before a callback writes its result.
    ModalBottomSheet(
        onDismissRequest = { if (estado != "cargando") onDismiss() },
        shape = sheetShape,
        containerColor = Color.White
    ) {
        // navigationBarsPadding keeps the buttons above the system navigation bar, and the extra
        // 32dp bottom padding is added on top of it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 24.dp)
                .padding(bottom = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // ── Cabecera
            com.example.falalapp.ui.component.IconBadge(
                emoji    = "\ue0a0",
                size     = 56.dp,
                fontSize = 26.sp,
                radius   = 18.dp,
                padding  = 4.dp
            )

            Spacer(Modifier.height(16.dp))

            // ── Título y cuerpo ──────────────────────────────────────────
            Text(
                text = titulo,
                color = TextPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold
            )

            Spacer(Modifier.height(6.dp))

            Text(
                text = cuerpo,
                color = TextSecondary,
                fontSize = 14.sp,
                lineHeight = 20.sp
            )

            Spacer(Modifier.height(28.dp))

            // ── Estados
            when (estado) {
                "ok" -> {
                    // Reached only after the accept call returned a successful HTTP status.
                    Text(
                        "✅ ¡Transferencia aceptada!",
                        color = Color(0xFF5DA310),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(Modifier.height(16.dp))
                    // onAccepted is wired only here, so the parent learns of an acceptance when
                    // the user taps this follow-up button, not when the server answers.
                    androidx.compose.material3.Button(
                        onClick = onAccepted,
                        modifier = Modifier.fillMaxWidth(),
                        shape = androidx.compose.foundation.shape.RoundedCornerShape(12.dp),
                        colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                            containerColor = FalalaBlueLight,
                            contentColor   = FalalaBlue
                        )
                    ) {
                        Text(stringResource(R.string.notif_ver_transferencias),
                            fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
                "error" -> {
                    // Covers both a non-2xx reply and a transport failure on accept. No retry is
                    // offered here, only closing.
                    Text(
                        "No se pudo completar. Intenta desde Transferencias.",
                        color = Color(0xFFDC2626),
                        fontSize = 13.sp
                    )
                    Spacer(Modifier.height(16.dp))
                    androidx.compose.material3.TextButton(onClick = onDismiss) {
                        Text("Cerrar", color = TextSecondary)
                    }
                }
                else -> {
                    // Computed on each recomposition. Because estado is Compose state, setting it
                    // to "cargando" recomposes this branch with the spinner and disabled buttons.
                    val cargando = estado == "cargando"
                    // ── Botones Aceptar / Rechazar
                    val token = "Bearer ${userProfile.userToken}"
                    // The early return backs up enabled = !cargando for a tap handled before
                    // recomposition disables the button. estado is set before enqueue so the
                    // spinner shows at once. Retrofit on Android delivers callbacks on the main
                    // thread, where Compose state is written.
                    Button(
                        onClick = {
                            if (cargando) return@Button
                            estado = "cargando"
                            ApiClient.get().aceptarTransferencia(token, transferenciaId)
                                .enqueue(object : retrofit2.Callback<Map<String, Any>> {
                                    override fun onResponse(call: retrofit2.Call<Map<String, Any>>, response: retrofit2.Response<Map<String, Any>>) {
                                        // isSuccessful is true for codes 200 to 299, so a 200
                                        // gives "ok" and a 409 gives "error". The response body is
                                        // not read.
                                        estado = if (response.isSuccessful) "ok" else "error"
                                    }
                                    override fun onFailure(call: retrofit2.Call<Map<String, Any>>, t: Throwable) {
                                        // A thrown exception, such as no connection, ends in the
                                        // same error block as a rejected status.
                                        estado = "error"
                                    }
                                })
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !cargando,
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = FalalaBlueLight,
                            contentColor   = FalalaBlue
                        )
                    ) {
                        // The spinner replaces the label rather than sitting beside it, so the
                        // button keeps its full width while loading.
                        if (cargando) {
                            androidx.compose.material3.CircularProgressIndicator(
                                strokeWidth = 2.dp, modifier = Modifier.size(16.dp),
                                color = FalalaBlue
                            )
                        } else {
                            Text(
                                stringResource(R.string.btn_aceptar_transferencia),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }

                    Spacer(Modifier.height(10.dp))

                    // Reject uses the same "cargando" guard, which also disables accept and later
                    // while it runs. estado is never moved past "cargando" on this path, since
                    // both callbacks close the sheet instead.
                    OutlinedButton(
                        onClick = {
                            if (cargando) return@OutlinedButton
                            estado = "cargando"
                            ApiClient.get().rechazarTransferencia(token, transferenciaId)
                                .enqueue(object : retrofit2.Callback<Map<String, Any>> {
                                    // onDismiss runs for every HTTP status, so a rejected or
                                    // failed reply closes the sheet the same way a successful one
                                    // does.
                                    override fun onResponse(call: retrofit2.Call<Map<String, Any>>, response: retrofit2.Response<Map<String, Any>>) {
                                        // Rechazado → cierre silencioso (no bloquear al usuario)
                                        onDismiss()
                                    }
                                    override fun onFailure(call: retrofit2.Call<Map<String, Any>>, t: Throwable) {
                                        // Network failures also close the sheet without showing
                                        // any message.
                                        onDismiss()
                                    }
                                })
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !cargando,
                        shape = RoundedCornerShape(12.dp),
                        colors = androidx.compose.material3.ButtonDefaults.outlinedButtonColors(
                            contentColor = TextSecondary
                        )
                    ) {
                        Text(stringResource(R.string.btn_rechazar_transferencia),
                            fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    }

                    Spacer(Modifier.height(6.dp))

                    // Closes without any API call. It is disabled while loading so it cannot cut
                    // off a pending accept or reject.
                    androidx.compose.material3.TextButton(
                        onClick = onDismiss,
                        enabled = !cargando
                    ) {
                        Text(stringResource(R.string.notif_luego),
                            color = TextSecondary, fontSize = 13.sp)
                    }
                }
            }
        }
    }
}
