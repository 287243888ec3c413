/*
 * Shows the signed-in user's invoices and lets them open each invoice's PDF. `FacturasScreen`
 * loads the list once through `ApiClient` when it enters composition, and loads it again each time
 * the retry button is pressed. Three state holders are written by the Retrofit callbacks and read
 * by the `Scaffold`'s `when`: the list, a loading flag and an error flag. That `when` picks one
 * view: a spinner, an error view, an empty view or a lazy list. Each invoice is drawn by
 * `FacturaCard`, which uses the date and peso formatters at the end of the file, and `EstadoVacio`
 * serves both the error and the empty view.
 */
package com.example.falalapp.ui.screen

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.falalapp.UserProfile
import com.example.falalapp.model.Factura
import com.example.falalapp.network.ApiClient
import com.example.falalapp.ui.component.Ph
import com.example.falalapp.ui.component.PhosphorIcon
import com.example.falalapp.ui.theme.*
import com.example.falalapp.util.SoundManager

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// ── Mis facturas ─────────────────────────────────────────────────────────────
// El usuario ve las facturas de lo que compra: recarga de saldo publicitario y
// suscripción Premium. Si faltan sus datos (cédula/NIT) la factura queda en
// "pendiente_datos".

@Composable
fun FacturasScreen(userProfile: UserProfile, onBack: () -> Unit) {
    // The token header is rebuilt from the profile on every recomposition and sent with each
    // `misFacturas` request.
    val bearer = "Bearer ${userProfile.userToken}"

    // Null means nothing has loaded yet. The `when` below treats null like an empty list, but it
    // only reaches that branch after the loading flag is cleared.
    val facturas = remember { mutableStateOf<List<Factura>?>(null) }
    val cargando = remember { mutableStateOf(true) }
    val errorRed = remember { mutableStateOf(false) }

    // Both flags are reset before the request, so a retry shows the spinner again and hides the
    // old error. Retrofit on Android delivers `enqueue` callbacks on the main thread, so the state
    // writes in them trigger recomposition.
    fun cargar() {
        cargando.value = true; errorRed.value = false
        ApiClient.get().misFacturas(bearer).enqueue(object : Callback<List<Factura>> {
            override fun onResponse(c: Call<List<Factura>>, r: Response<List<Factura>>) {
                // An error status is reported like a failed request, with the retry button.
                if (!r.isSuccessful) { cargando.value = false; errorRed.value = true; return }
                // A successful response with no body counts as zero invoices, so the empty view is
                // shown rather than the error view.
                facturas.value = r.body() ?: emptyList()
                cargando.value = false
            }
            // Network and response-conversion failures land here and show the error view with its
            // retry action.
            override fun onFailure(c: Call<List<Factura>>, t: Throwable) {
                cargando.value = false; errorRed.value = true
            }
        })
    }
    // With `Unit` as key, the load runs once while the screen stays in composition and not on
    // every recomposition. The retry button is the only other caller of `cargar`.
    LaunchedEffect(Unit) { cargar() }

    Scaffold(
        topBar = {
            Surface(color = surfaceW, shadowElevation = 0.dp) { FacturasTopBar(onBack) }
        },
        containerColor = bgLight,
        contentWindowInsets = WindowInsets(0)
    ) { pad ->
        when {
            // The order of the branches matters. Loading is checked first, so a retry hides the
            // stale error. The error check comes before the empty check, so a failed load is never
            // shown as "no invoices".
            cargando.value -> Box(Modifier.fillMaxSize().padding(pad), Alignment.Center) {
                CircularProgressIndicator(color = falalaBlue)
            }
            errorRed.value -> EstadoVacio(
                Modifier.padding(pad), "\ue4e2", "Sin conexión",
                "No pudimos cargar tus facturas.", "Reintentar",
                { SoundManager.tap(); cargar() }
            )
            facturas.value.isNullOrEmpty() -> EstadoVacio(
                Modifier.padding(pad), "\ue23a", "Aún no tienes facturas",
                "Cuando recargues saldo de pauta o pagues Premium, tu factura aparece " +
                "aquí y te llega al correo."
            )
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize().padding(pad),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The header is the first lazy item, so it scrolls away together with the cards.
                item { FacturasHeader(userProfile) }
                // The `!!` holds because the previous branch already excluded null and empty
                // lists. Keying by `id` keeps each card's composition tied to its invoice when the
                // list changes.
                items(facturas.value!!, key = { it.id }) { FacturaCard(it) }
            }
        }
    }
}

/**
 * Draws one invoice card. It turns `tipo` and `estado` into a label, an icon and a coloured badge,
 * then shows the amount, the tax breakdown, the official number and the PDF button only when the
 * invoice's fields call for them.
 */
@Composable
private fun FacturaCard(f: Factura) {
    val uriHandler = LocalUriHandler.current
    val appTipoLabel = if (f.tipo == "gold") "Suscripción Premium" else "Recarga de saldo publicitario"
    // Both "error" and any unrecognised status read "Procesando". "error" gets the amber warning
    // colour, while unknown statuses get the grey hint colour.
    val (badgeTxt, badgeColor) = when (f.estado) {
        "emitida" -> "Emitida" to greenActive
        "pendiente_datos" -> "Faltan datos" to amberWarn
        "error" -> "Procesando" to amberWarn
        else -> "Procesando" to textHint
    }

    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(16.dp)).background(surfaceW)
            .border(1.dp, cardBorder, RoundedCornerShape(16.dp))
            .padding(18.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(38.dp).clip(RoundedCornerShape(11.dp)).background(falalaBlueLight),
                Alignment.Center
            ) {
                PhosphorIcon(
                    if (f.tipo == "gold") "\ue6a2" else "\ue324", null, null,
                    falalaBlue, 18.sp
                )
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // The server's `concepto` takes priority, and the type label computed above is
                // only the fallback.
                Text(f.concepto ?: appTipoLabel, color = textPrimary, fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold, lineHeight = 17.sp)
                Text(fechaBonita(f.createdAt), color = textSecondary, fontSize = 11.sp,
                    modifier = Modifier.padding(top = 2.dp))
            }
            Box(
                Modifier.clip(RoundedCornerShape(8.dp))
                    .background(badgeColor.copy(alpha = 0.14f))
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                contentAlignment = Alignment.TopStart
            ) { Text(badgeTxt, color = badgeColor, fontSize = 10.sp, fontWeight = FontWeight.Bold) }
        }

        Spacer(Modifier.height(12.dp))
        // The amounts are whole pesos held as `Int`, so there are no decimals to format.
        Text("$${formatPesoFac(f.monto)} COP", color = textPrimary,
            fontSize = 22.sp, fontWeight = FontWeight.Bold)
        // The base and VAT line appears only when VAT is positive. Invoices with zero VAT show
        // just the total.
        if (f.iva > 0) {
            Text("Base $${formatPesoFac(f.baseGravable)} · IVA $${formatPesoFac(f.iva)}",
                color = textSecondary, fontSize = 11.sp, modifier = Modifier.padding(top = 2.dp))
        }
        // The official number appears only once the invoice is issued and the number is not blank.
        if (f.estado == "emitida" && !f.numeroFactus.isNullOrBlank()) {
            Text("Factura DIAN N.° ${f.numeroFactus}", color = textSecondary,
                fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp))
        }
        // This hint matches the "Faltan datos" badge and tells the user how to unblock the
        // invoice.
        if (f.estado == "pendiente_datos") {
            Text("Completa tu cédula/NIT en la próxima recarga para emitir la factura.",
                color = amberWarn, fontSize = 11.sp, lineHeight = 15.sp,
                modifier = Modifier.padding(top = 6.dp))
        }

        if (!f.pdfUrl.isNullOrBlank()) {
            Spacer(Modifier.height(12.dp))
            Button(
                onClick = { SoundManager.tap(); runCatching { uriHandler.openUri(f.pdfUrl!!) } },
                modifier = Modifier.fillMaxWidth().height(44.dp),
                shape = RoundedCornerShape(11.dp),
                colors = ButtonDefaults.buttonColors(containerColor = falalaBlueLight, contentColor = falalaBlue)
            ) { facturaPdfLabel() }
        }
    }
}

/** Barra superior: volver y título. */
@Composable
private fun FacturasTopBar(onBack: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = { SoundManager.tap(); onBack() }) {
            PhosphorIcon(Ph.arrowLeft, "Volver", null, textPrimary, 22.sp)
        }
        Text("Mis facturas", color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }
}

/** Encabezado de la lista: a nombre de quién salen las facturas y adónde llegan. */
@Composable
private fun LazyItemScope.FacturasHeader(userProfile: UserProfile) {
    Column(Modifier.fillMaxWidth().padding(bottom = 4.dp)) {
        Text("Facturas electrónicas de tus compras en Falalá", color = textPrimary,
            fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        userProfile.userEmail?.let {
            Text("También te llegan al correo $it", color = textSecondary, fontSize = 12.sp,
                modifier = Modifier.padding(top = 2.dp))
        }
    }
}

/** Contenido del botón que abre el PDF de la factura. */
@Composable
private fun RowScope.facturaPdfLabel() {
    PhosphorIcon(Ph.fileText, null, null, falalaBlue, 18.sp)
    Spacer(Modifier.width(8.dp))
    Text("Ver factura PDF", fontSize = 13.sp, fontWeight = FontWeight.Bold)
}

/**
 * Full-screen message used for both the error state and the empty state.
 */
@Composable
private fun EstadoVacio(
    modifier: Modifier = Modifier,
    icon: String, titulo: String, desc: String,
    accionTxt: String? = null, accion: (() -> Unit)? = null
) {
    Column(modifier.fillMaxSize().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        PhosphorIcon(icon, null, null, textHint, 44.sp)
        Spacer(Modifier.height(14.dp))
        Text(titulo, color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center)
        Spacer(Modifier.height(6.dp))
        Text(desc, color = textSecondary, fontSize = 13.sp, lineHeight = 18.sp,
            textAlign = TextAlign.Center)
        // The button appears only when both the text and the action are given. The empty state
        // passes neither, so it has no button.
        if (accionTxt != null && accion != null) {
            Spacer(Modifier.height(18.dp))
            Button(onClick = accion, shape = RoundedCornerShape(11.dp),
                colors = ButtonDefaults.buttonColors(containerColor = falalaBlueLight, contentColor = falalaBlue)
            ) { Text(accionTxt, fontWeight = FontWeight.Bold) }
        }
    }
}

/**
 * This reorders the date part of an ISO timestamp. "YYYY-MM-DDThh:mm…" becomes "DD/MM/YYYY". If
 * there are not exactly three dash-separated parts, the first ten characters are shown as they
 * are. Null or blank input gives an empty string.
 */
private fun fechaBonita(iso: String?): String {
    if (iso.isNullOrBlank()) return ""
    return try {
        val d = iso.substringBefore('T').split('-')
        if (d.size == 3) "${d[2]}/${d[1]}/${d[0]}" else iso.take(10)
    } catch (_: Exception) { iso.take(10) }
}

/**
 * `%,d` groups thousands with the default locale's separator, so 25000 becomes "25,000" or
 * "25.000". Values below 1000, including negatives, are printed plainly.
 */
private fun formatPesoFac(v: Int): String =
    if (v >= 1000) String.format("%,d", v) else v.toString()
