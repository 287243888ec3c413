/*
 * Shows the signed-in user's Nequi payment history and lets them reverse or cancel a payment after
 * confirming. PagosNequiScreen holds all the screen state. cargar() fetches the list and
 * ejecutarAccion() sends the chosen action. Both write that state from Retrofit callbacks, which
 * on Android run on the main thread, and each write triggers recomposition. PagoNequiCard only
 * reports which payment was tapped; the screen then opens a dialog, and a successful action closes
 * it and reloads the list. The private helpers format the amounts and dates shown on the cards and
 * in the dialog.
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
import androidx.compose.foundation.layout.WindowInsets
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
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.falalapp.UserProfile
import com.example.falalapp.model.PagoNequi
import com.example.falalapp.network.ApiClient
import com.example.falalapp.ui.component.PhosphorIcon
import com.example.falalapp.ui.theme.AmberWarn
import com.example.falalapp.ui.theme.BgLight
import com.example.falalapp.ui.theme.CardBorder
import com.example.falalapp.ui.theme.FalalaBlue
import com.example.falalapp.ui.theme.FalalaBlueLight
import com.example.falalapp.ui.theme.GreenActive
import com.example.falalapp.ui.theme.RedDanger
import com.example.falalapp.ui.theme.SurfaceW
import com.example.falalapp.ui.theme.TextHint
import com.example.falalapp.ui.theme.TextPrimary
import com.example.falalapp.ui.theme.TextSecondary
import com.example.falalapp.util.SoundManager
import com.example.falalapp.util.mensajeError

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@Composable
fun PagosNequiScreen(userProfile: UserProfile, onBack: () -> Unit) {
    // The user token with the Bearer scheme prepended, passed as the first argument of every API
    // call on this screen.
    val token = "Bearer ${userProfile.userToken}"
    var pagos     by remember { mutableStateOf<List<PagoNequi>?>(null) }
    var cargando  by remember { mutableStateOf(true) }
    var errorRed  by remember { mutableStateOf(false) }
    // A non-null value opens the confirmation dialog. The second element is either "reversar" or
    // "cancelar", and it picks the endpoint, the dialog texts and the word used in the error
    // message.
    var confirmando by remember { mutableStateOf<Pair<PagoNequi, String>?>(null) }  // pair(pago, accion)
    // True while a reverse or cancel request is in flight. It disables the confirm button and
    // blocks closing the dialog.
    var procesando by remember { mutableStateOf(false) }
    // Error text shown inside the dialog. It is cleared when the dialog opens and again at the
    // start of each attempt, so a stale message never shows on a new try.
    var accionError by remember { mutableStateOf<String?>(null) }

    // Resets the loading and error flags before the request, so the spinner branch wins while it
    // runs. A response with a null body becomes an empty list, which shows the empty state. A
    // failure sets errorRed but leaves any previous pagos untouched.
    fun cargar() {
        cargando = true; errorRed = false
        ApiClient.get().misPagosNequi(token, 0, 50).enqueue(object : Callback<PagoNequi.Respuesta> {
            override fun onResponse(c: Call<PagoNequi.Respuesta>, r: Response<PagoNequi.Respuesta>) {
                pagos = r.body()?.data ?: emptyList()
                cargando = false
            }
            override fun onFailure(c: Call<PagoNequi.Respuesta>, t: Throwable) {
                cargando = false; errorRed = true
            }
        })
    }

    // Does nothing when no dialog is open. Any action other than "reversar" goes to the cancel
    // endpoint.
    fun ejecutarAccion() {
        val (p, accion) = confirmando ?: return
        procesando = true; accionError = null
        val call = if (accion == "reversar") {
            ApiClient.get().reversarPagoNequiPropio(token, p.messageId)
        } else {
            ApiClient.get().cancelarPagoNequiPropio(token, p.messageId)
        }
        call.enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(c: Call<Map<String, Any>>, r: Response<Map<String, Any>>) {
                procesando = false
                // On success the dialog closes and the list is fetched again, which shows the new
                // estado. On a non-success status the dialog stays open with accionError set, so
                // the user can retry or go back.
                if (r.isSuccessful) {
                    confirmando = null
                    cargar()
                } else {
                    // The error text comes from mensajeError on the response, given a phrase with
                    // the action word. For example, for "reversar" the phrase is "No se pudo
                    // reversar el pago".
                    accionError = r.mensajeError("No se pudo $accion el pago")
                }
            }
            override fun onFailure(c: Call<Map<String, Any>>, t: Throwable) {
                procesando = false; accionError = "Sin conexión"
            }
        })
    }

    // Keyed on Unit, so it runs only on the first composition. After that, cargar() runs only from
    // the retry button or after a successful action.
    LaunchedEffect(Unit) { cargar() }

    Scaffold(
        containerColor = BgLight,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        topBar = {
            Surface(color = SurfaceW, shadowElevation = 0.dp) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = TextPrimary)
                    }
                    Text("Pagos Nequi", color = TextPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                }
            }
        },
    ) { padding ->
        when {
            // The branches are checked in order: loading, then network error, then no data, then
            // the list. As a result, the reload after an action replaces the list with the spinner
            // until the response arrives.
            cargando -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = FalalaBlue)
            }
            errorRed -> EstadoVacioPagos(
                icon = "\uE4E2", titulo = "Sin conexión",
                desc = "No pudimos cargar tus pagos.",
                accionTxt = "Reintentar",
                accion = { SoundManager.tap(); cargar() },
                modifier = Modifier.padding(padding),
            )
            // Covers both a null list (nothing loaded yet) and an empty response.
            pagos.isNullOrEmpty() -> EstadoVacioPagos(
                icon = "\uE094", titulo = "Aún no tienes pagos",
                desc = "Cuando recargues saldo de pauta o pagues Premium con Nequi, el historial aparece aquí.",
                modifier = Modifier.padding(padding),
            )
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The !! holds here because the previous branch already handled null. messageId is
                // used as the item key, and Compose lazy lists require keys that are unique within
                // the list.
                items(pagos!!, key = { it.messageId }) { pago ->
                    PagoNequiCard(
                        p = pago,
                        onReversar = { accionError = null; confirmando = pago to "reversar" },
                        onCancelar = { accionError = null; confirmando = pago to "cancelar" },
                    )
                }
            }
        }
    }

    // ── Diálogo de confirmación reversar/cancelar ───────────────────────────
    confirmando?.let { (p, accion) ->
        AlertDialog(
            onDismissRequest = { if (!procesando) confirmando = null },
            icon = { Icon(Icons.Filled.Warning, contentDescription = null, tint = RedDanger) },
            title = {
                Text(
                    if (accion == "reversar") "Reversar pago" else "Cancelar push",
                    fontWeight = FontWeight.Bold,
                )
            },
            text = {
                Column {
                    // The reverse text warns that credit already granted is taken back. The cancel
                    // text refers to a pending charge. Both show the amount in the same format as
                    // the card.
                    Text(
                        text = if (accion == "reversar") {
                            "Vas a reversar un pago de $${formatPesoPagoNequi(p.monto)} COP ante Nequi. " +
                            "Si ya estaba acreditado, el saldo o el mes de Premium otorgado se descuenta " +
                            "automáticamente. Esta acción no se puede deshacer."
                        } else {
                            "Vas a cancelar el cobro pendiente de $${formatPesoPagoNequi(p.monto)} COP " +
                            "en tu centro de notificaciones de Nequi. Esta acción no se puede deshacer."
                        },
                        color = TextSecondary, fontSize = 13.sp,
                    )
                    // Shown below the explanation, so a failed attempt keeps the dialog and its
                    // context visible.
                    if (accionError != null) {
                        Spacer(Modifier.height(8.dp))
                        Text(accionError!!, color = RedDanger, fontSize = 12.sp)
                    }
                }
            },
            confirmButton = {
                Button(onClick = { SoundManager.tap(); ejecutarAccion() }, enabled = !procesando,
                    colors = ButtonDefaults.buttonColors(containerColor = RedDanger),
                ) {
                    // While procesando, the label is replaced by a small spinner and the button is
                    // disabled. Outside taps and the Volver button are also ignored, so the
                    // request always finishes with the dialog open.
                    if (procesando) {
                        CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                    } else {
                        Text(
                            if (accion == "reversar") "Reversar pago" else "Cancelar push",
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            },
            dismissButton = {
                TextButton(onClick = { if (!procesando) confirmando = null }) {
                    Text("Volver", color = TextSecondary)
                }
            },
        )
    }
}

/**
 * Renders one payment: a type icon and title, the date, a status badge, the amount, an optional
 * error line and at most one action button. The card only calls back; the confirmation and the
 * request are handled by the caller.
 */
@Composable
fun PagoNequiCard(p: PagoNequi, onReversar: () -> Unit, onCancelar: () -> Unit) {
    // Maps each known estado to a label and color. An unknown estado is shown as its raw text in
    // TextHint, so a new server status still renders.
    val (badgeTxt, badgeColor) = when (p.estado) {
        "aprobado"  -> "Aprobado"  to GreenActive
        "pendiente" -> "Pendiente" to AmberWarn
        "rechazado" -> "Rechazado" to RedDanger
        "fallido"   -> "Fallido"   to RedDanger
        "expirado"  -> "Expirado"  to TextHint
        "reversado" -> "Reversado" to AmberWarn
        "cancelado" -> "Cancelado" to AmberWarn
        else        -> p.estado to TextHint
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(SurfaceW)
            .border(1.dp, CardBorder, RoundedCornerShape(16.dp))
            .padding(18.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(38.dp).clip(RoundedCornerShape(11.dp))
                    .background(FalalaBlueLight),
                contentAlignment = Alignment.Center,
            ) {
                // Only tipo "gold" gets the Premium icon. Every other tipo gets the other icon,
                // matching the title split below.
                PhosphorIcon(
                    if (p.tipo == "gold") "\uE6A2" else "\uE324",
                    tint = FalalaBlue, size = 18.sp,
                )
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    if (p.tipo == "gold") "Suscripción Premium" else "Recarga de saldo publicitario",
                    color = TextPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    lineHeight = 17.sp,
                )
                Text(
                    fechaBonitaPagoNequi(p.createdAt), color = TextSecondary, fontSize = 11.sp,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
            // The badge background is the badge color at 14% alpha, so the text and background
            // share a hue.
            Box(
                Modifier.clip(RoundedCornerShape(8.dp))
                    .background(badgeColor.copy(alpha = 0.14f))
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Text(badgeTxt, color = badgeColor, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            }
        }

        Spacer(Modifier.height(12.dp))
        // In "$${...}" the first $ is a literal dollar sign, so an amount of 1500 renders as
        // "$1,500 COP" in an English locale.
        Text("$${formatPesoPagoNequi(p.monto)} COP", color = TextPrimary,
             fontSize = 22.sp, fontWeight = FontWeight.Bold)
        // The last error is shown only for rejected or failed payments, and only when it has
        // non-blank text.
        if (!p.ultimoError.isNullOrBlank() && (p.estado == "rechazado" || p.estado == "fallido")) {
            Text(p.ultimoError, color = RedDanger, fontSize = 11.sp,
                 lineHeight = 15.sp, modifier = Modifier.padding(top = 6.dp))
        }

        // Shows one button when either action is allowed. If both are allowed, reversal takes
        // precedence in the label and in the callback.
        if (p.puedeReversar() || p.puedeCancelar()) {
            Spacer(Modifier.height(12.dp))
            Button(
                onClick = { if (p.puedeReversar()) onReversar() else onCancelar() },
                shape = RoundedCornerShape(11.dp),
                modifier = Modifier.fillMaxWidth().height(44.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFFEE2E2),
                    contentColor = RedDanger,
                ),
            ) {
                Text(
                    if (p.puedeReversar()) "Reversar pago" else "Cancelar push",
                    fontSize = 13.sp, fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * A centered full-screen message used for the network-error and empty states. A button appears
 * only when both accionTxt and accion are given. For example, the empty-list state passes neither,
 * so it has no button.
 */
@Composable
private fun EstadoVacioPagos(
    icon: String,
    titulo: String,
    desc: String,
    accionTxt: String? = null,
    accion: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first, so the Scaffold padding passed in is applied outside the
    // 32dp inner padding.
    Column(
        modifier = modifier.fillMaxSize().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        PhosphorIcon(icon, tint = TextHint, size = 44.sp)
        Spacer(Modifier.height(14.dp))
        Text(titulo, color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold,
             textAlign = androidx.compose.ui.text.style.TextAlign.Center)
        Spacer(Modifier.height(6.dp))
        Text(desc, color = TextSecondary, fontSize = 13.sp, textAlign = androidx.compose.ui.text.style.TextAlign.Center, lineHeight = 18.sp)
        if (accionTxt != null && accion != null) {
            Spacer(Modifier.height(18.dp))
            Button(
                onClick = accion,
                shape = RoundedCornerShape(11.dp),
                colors = ButtonDefaults.buttonColors(containerColor = FalalaBlueLight, contentColor = FalalaBlue),
            ) { Text(accionTxt, fontWeight = FontWeight.Bold) }
        }
    }
}

// ── Helpers ────────────────────────────────────────────────────────────────

private fun fechaBonitaPagoNequi(iso: String?): String {
    // A null or blank timestamp produces an empty line instead of an error.
    if (iso.isNullOrBlank()) return ""
    return try {
        // Keeps only the date part of an ISO timestamp. For example, "YYYY-MM-DDThh:mm:ss" becomes
        // "YYYY-MM-DD".
        val datePart = iso.substringBefore('T')
        val parts = datePart.split('-')
        // Exactly three dash-separated parts are reordered to "DD/MM/YYYY". Any other shape falls
        // back to the first 10 characters unchanged.
        if (parts.size == 3) "${parts[2]}/${parts[1]}/${parts[0]}" else iso.take(10)
    } catch (_: Exception) { iso.take(10) }
}

/**
 * "%,d" inserts the default locale's grouping separator, for example 1234567 becomes "1,234,567"
 * in an English locale. Values below 1000, including negatives, are printed as plain digits.
 */
private fun formatPesoPagoNequi(v: Int): String =
    if (v >= 1000) "%,d".format(v) else v.toString()
