/*
 * Shows the Gold plan offer and runs its Nequi checkout: a header with the user's name and plan,
 * the benefit list, then either a pay button or an active-Gold badge. Paying walks through a chain
 * of dialogs driven by state held in GoldScreen. The phone sheet validates the Nequi number,
 * DatosFiscalesDialog collects billing data when the server has not reported it complete,
 * suscribir starts the charge, and the returned message id opens NequiEsperandoDialog, which polls
 * the payment status. An approval raises the success dialog and rechecks the plan with the server,
 * which switches the screen to the Gold badge. Every request here sends the same bearer header
 * built from the stored user token, and the Retrofit callbacks write straight into the remembered
 * Compose state.
 */
package com.example.falalapp.ui.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.falalapp.R
import com.example.falalapp.UserProfile
import com.example.falalapp.model.ParentAuthResponse
import com.example.falalapp.model.Tarjeta
import com.example.falalapp.network.ApiClient
import com.example.falalapp.ui.theme.bgLight
import com.example.falalapp.ui.theme.cardBorder
import com.example.falalapp.ui.theme.falalaBlue
import com.example.falalapp.ui.theme.falalaBlueLight
import com.example.falalapp.ui.theme.surfaceW
import com.example.falalapp.ui.theme.textPrimary
import com.example.falalapp.ui.theme.textSecondary
import com.example.falalapp.util.SoundManager
import com.example.falalapp.util.mensajeError
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.awaitResponse
import kotlinx.coroutines.delay
import java.io.IOException

/**
 * GoldColor tints the header gradient's top, the pay button, and the badge border and text; GoldBg
 * is only the badge background.
 */
private val GoldColor = Color(0xFF7CC41F)
private val GoldBg    = Color(0xFFEFFBE0)

/**
 * One row of the benefit list; emoji is drawn as large text before the title and description.
 */
private data class Beneficio(
    val emoji: String,
    val titulo: String,
    val descripcion: String
)

/**
 * Fixed content shown in list order; the LazyColumn indexes into it by position, so adding an
 * entry adds a row with no other change.
 */
private val beneficios = listOf(
    Beneficio("\ue62c", "Cursos exclusivos",          "Accede a cursos premium de crianza, salud y educación infantil"),
    Beneficio("\ue4d6", "Comunidades Premium",         "Grupos exclusivos con expertos, pediatras y nutricionistas"),
    Beneficio("\ue44e", "IA sin límites",              "Consultas ilimitadas con Falala IA, respuestas más detalladas"),
    Beneficio("\ue478", "Descuentos exclusivos",       "Hasta 30% de descuento en lugares y servicios aliados"),
    Beneficio("\ue0ce", "Alertas prioritarias",        "Notificaciones anticipadas de eventos y ofertas para tus hijos"),
    Beneficio("\ue584", "Soporte prioritario",         "Atención directa por WhatsApp con el equipo Falala")
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GoldScreen(
    userProfile: UserProfile,
    onBack: () -> Unit
) {
    // A missing name still renders the greeting as "Hola, —" instead of failing.
    val nombre = userProfile.userNombre ?: "—"
    // Defaults to "free" when no plan is stored; only the values "gold" and "premium" count as
    // already subscribed.
    val planOriginal = userProfile.userPlan ?: "free"
    // Built once per composition and reused by every request in this file, including those made
    // inside the dialogs.
    val bearerToken = "Bearer ${userProfile.userToken}"
    
    // Chooses between the pay button and the Gold badge; it starts from the stored plan and is
    // only ever set to true afterwards, never reset.
    var esGold by remember { mutableStateOf(planOriginal == "gold" || planOriginal == "premium") }
    // True from the moment suscribir sends the charge until either callback answers; it disables
    // both pay buttons and guards against a second charge.
    var loadingCheckout by remember { mutableStateOf(false) }
    // Holds one message shared by the phone sheet and the area under the pay button; typing a new
    // phone number clears it.
    var checkoutError by remember { mutableStateOf<String?>(null) }
    // Empty means no charge is pending; a non-blank id shows NequiEsperandoDialog, and setting it
    // back to "" removes the dialog and stops its polling.
    var nequiMessageId by remember { mutableStateOf("") }
    // Prefilled with the saved number, which is overwritten only after the server accepts a
    // checkout.
    var telefono by remember { mutableStateOf(userProfile.nequiPhone) }
    // Set by the pay button; the sheet stays open while the billing dialog is shown on top of it.
    var showTelefonoSheet by remember { mutableStateOf(false) }
    // Set only by an approved Nequi charge; while true the success dialog is shown and the plan is
    // confirmed with the server.
    var pagoExitoso by remember { mutableStateOf(false) }
    // False until the server reports complete billing data, so a tap before the check answers goes
    // through the billing dialog.
    var datosFiscalesOk by remember { mutableStateOf(false) }
    // Shown only when a valid phone number was entered but billing data is not yet confirmed.
    var showDatosFiscales by remember { mutableStateOf(false) }

    // Verificar si ya tiene datos fiscales al entrar
    LaunchedEffect(Unit) {
        // Runs once when the screen first composes; the callback stores the result in
        // datosFiscalesOk.
        verificarDatosFiscales(bearerToken) { ok -> datosFiscalesOk = ok }
    }

    /** Consulta el plan actual del usuario y marca la pantalla como Gold si ya lo es. */
    fun confirmarPlan() {
        // Only an answer of "gold" or "premium" changes anything: that plan is saved to the
        // profile and the badge replaces the pay button.
        ApiClient.get().getMe(bearerToken).enqueue(object : Callback<ParentAuthResponse.ParentUser> {
            override fun onResponse(call: Call<ParentAuthResponse.ParentUser>, response: Response<ParentAuthResponse.ParentUser>) {
                val plan = response.body()?.plan
                if (plan == "gold" || plan == "premium") {
                    userProfile.saveUserPlan(plan)
                    esGold = true
                }
            }
            // A failed check is ignored, so the screen keeps whatever it showed before.
            override fun onFailure(call: Call<ParentAuthResponse.ParentUser>, t: Throwable) { }
        })
    }

    // Tras un pago aprobado, confirmar el plan con el servidor.
    if (pagoExitoso) {
        // Because the effect sits inside the condition, it starts each time pagoExitoso turns true
        // and enters composition, not just once per screen.
        LaunchedEffect(Unit) { confirmarPlan() }
    }

    // Starts a Nequi charge for the given number; the caller must have validated the number and
    // confirmed billing data first.
    fun suscribir(telefonoNequi: String) {
        // Drops repeated taps while a charge is already being created, so only one request is in
        // flight.
        if (loadingCheckout) return
        loadingCheckout = true
        checkoutError   = null
        SoundManager.tap()

        // Uses the same 19900 that NequiEsperandoDialog receives as monto and that the button and
        // sheet texts show.
        val req = Tarjeta.NequiPagoGoldRequest(19900, telefonoNequi)

        // The answer arrives asynchronously; the phone sheet is already closed by then, so errors
        // surface under the pay button.
        ApiClient.get().crearPagoNequiGold(bearerToken, req)
            .enqueue(object : Callback<Tarjeta.NequiPagoResponse> {
                override fun onResponse(
                    call: Call<Tarjeta.NequiPagoResponse>,
                    response: Response<Tarjeta.NequiPagoResponse>
                ) {
                    // Cleared first in both callbacks so the pay button comes back whatever the
                    // outcome.
                    loadingCheckout = false
                    val resp = response.body()
                    val msgId = resp?.messageId
                    // Covers both a non-2xx answer, where body() is null, and a reply without an
                    // id; mensajeError receives the default text for that case.
                    if (msgId.isNullOrBlank()) {
                        checkoutError = response.mensajeError("Error al iniciar el pago")
                    } else {
                        // A non-blank id immediately shows the waiting dialog, which starts
                        // polling the charge status.
                        nequiMessageId = msgId
                        // The number is remembered only once the server has accepted a charge for
                        // it.
                        userProfile.saveNequiPhone(telefonoNequi)
                    }
                }
                // Any transport failure is reported as lost connectivity, whatever the underlying
                // exception was.
                override fun onFailure(call: Call<Tarjeta.NequiPagoResponse>, t: Throwable) {
                    loadingCheckout = false
                    checkoutError   = "Sin conexión — verifica tu internet"
                }
            })
    }

    // Body layout: the header, a heading, one row per benefit, then the pay button or the badge
    // depending on esGold.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Plan Gold", fontWeight = FontWeight.Bold, fontSize = 18.sp) },
                navigationIcon = { GoldBackButton(onBack) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = surfaceW)
            )
        },
        containerColor = bgLight
    ) { innerPadding ->
        LazyColumn(
            contentPadding = PaddingValues(start = 16.dp, top = innerPadding.calculateTopPadding() + 16.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier.fillMaxSize()
        ) {

            // ── Header dorado ──────────────────────────────────────────────
            item {
                // Header card with a vertical gradient that starts at GoldColor and darkens toward
                // the bottom.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(20.dp))
                        .background(Brush.verticalGradient(listOf(GoldColor, Color(0xFF8B6914)))),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        modifier = Modifier.padding(24.dp)
                    ) {
                        Text("👑", fontSize = 48.sp)
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "Hola, $nombre",
                            fontWeight = FontWeight.ExtraBold, fontSize = 20.sp, color = Color.White, textAlign = TextAlign.Center
                        )
                        Spacer(Modifier.height(4.dp))
                        // Shows the plan as stored with its first letter capitalised, for example
                        // "free" becomes "Free".
                        Text(
                            "Plan actual: ${planOriginal.replaceFirstChar { it.uppercase() }}",
                            fontSize = 13.sp, color = Color.White.copy(alpha = 0.85f), textAlign = TextAlign.Center,
                            lineHeight = 18.sp
                        )
                    }
                }
            }

            // ── TITULAR Beneficios ──────────────────────────────────────────────────────
            item {
                Text(
                    "Todo lo que incluye Gold",
                    fontWeight = FontWeight.ExtraBold,
                    fontSize = 16.sp,
                    color = textPrimary,
                    modifier = Modifier.padding(top = 4.dp)
                )
            }

            // ── Lista beneficios ────────────────────────────────────────────
            items(beneficios.size) { index ->
                val b = beneficios[index]
                // Benefit card; clip and border share the 14dp shape so the background and outline
                // line up at the corners.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(surfaceW)
                        .border(0.5.dp, cardBorder, RoundedCornerShape(14.dp))
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(b.emoji, fontSize = 24.sp, modifier = Modifier.padding(end = 12.dp))
                    // weight(1f) gives the text column all the width left after the emoji, so long
                    // descriptions wrap instead of pushing the row wider.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(b.titulo, fontWeight = FontWeight.SemiBold, fontSize = 14.sp, color = textPrimary)
                        Text(b.descripcion, fontSize = 12.sp, color = textSecondary, lineHeight = 17.sp)
                    }
                }
            }

            // ── CTA o badge Gold activo ───────────────────────────────────
            if (!esGold) {
                // Pay button block, present only while the user is not Gold.
                item {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Spacer(Modifier.height(8.dp))
                        // Errors from suscribir show here because the phone sheet is closed before
                        // the charge starts.
                        checkoutError?.let { msg ->
                            Text(msg, color = androidx.compose.ui.graphics.Color(0xFFE53935), fontSize = 12.sp,
                                modifier = Modifier.padding(bottom = 4.dp))
                        }
                        // Only opens the phone sheet; validation and the charge happen from the
                        // sheet's confirm button.
                        Button(
                            onClick = { showTelefonoSheet = true },
                            enabled = !loadingCheckout,
                            modifier = Modifier.fillMaxWidth().height(52.dp),
                            shape    = RoundedCornerShape(14.dp),
                            colors   = ButtonDefaults.buttonColors(
                                containerColor = GoldColor,
                                contentColor   = androidx.compose.ui.graphics.Color.White
                            )
                        ) {
                            // The spinner replaces the price text while a charge is being created,
                            // and the button is disabled meanwhile.
                            if (loadingCheckout) CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = androidx.compose.ui.graphics.Color.White)
                            else Text("✨ Hacerme Gold — $19.900 COP/mes", fontWeight = FontWeight.ExtraBold, fontSize = 15.sp)
                        }
                        Spacer(Modifier.height(6.dp))
                        Text("Pago vía Nequi · Se renueva cada mes", fontSize = 11.sp, color = textSecondary)
                    }
                }
            } else {
                // Badge shown once esGold is true, either from the stored plan or after
                // confirmarPlan.
                item {
                    Box(
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                            .background(GoldBg).border(1.dp, GoldColor.copy(0.4f), RoundedCornerShape(14.dp))
                            .padding(16.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("👑", fontSize = 28.sp)
                            Spacer(Modifier.height(6.dp))
                            Text("Tienes acceso a todos los beneficios Gold", fontWeight = FontWeight.ExtraBold, fontSize = 13.sp,
                                color = GoldColor, textAlign = TextAlign.Center, lineHeight = 18.sp)
                        }
                    }
                }
            }
        }
    }

    // ── Sheet teléfono Nequi ───────────────────────────────────────────────
    if (showTelefonoSheet) {
        // Phone sheet; tapping outside or Cancelar closes it unless a charge is being created.
        AlertDialog(
            onDismissRequest = { if (!loadingCheckout) showTelefonoSheet = false },
            containerColor = surfaceW,
            icon           = { Text("📱", fontSize = 36.sp) },
            text = {
                Column {
                    Text(
                        "Te enviaremos una notificación push a tu Nequi para aprobar el pago de $19.900 COP.",
                        color = textSecondary, fontSize = 13.sp
                    )
                    Spacer(Modifier.height(12.dp))
                    // Keeps digits only and at most ten of them, for example pasting
                    // "300-123-45678" leaves "3001234567".
                    OutlinedTextField(
                        value         = telefono,
                        onValueChange = { it -> telefono = it.filter { c -> c.isDigit() }.take(10); checkoutError = null },
                        label         = { Text("Celular Nequi") },
                        placeholder   = { Text("Ej: 3001234567") },
                        singleLine    = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        shape         = RoundedCornerShape(12.dp),
                        colors        = OutlinedTextFieldDefaults.colors(
                            cursorColor = falalaBlue,
                            focusedBorderColor = falalaBlue,
                            unfocusedBorderColor = cardBorder,
                            focusedLabelColor = falalaBlue
                        ),
                        modifier      = Modifier.fillMaxWidth()
                    )
                    // Shows the validation message from the confirm button, or an earlier checkout
                    // error if the sheet is reopened.
                    checkoutError?.let { msg ->
                        Spacer(Modifier.height(6.dp))
                        Text(msg, color = androidx.compose.ui.graphics.Color(0xFFDC2626), fontSize = 12.sp)
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        when {
                            // Checks run in order: the phone number first, then billing data, and
                            // only then the charge, for example "2001234567" stops at the first
                            // step.
                            !telefonoNequiValido(telefono) -> checkoutError = "Celular Nequi inválido (10 dígitos, empieza en 3)"
                            // Opens the billing dialog over the sheet; payment resumes from that
                            // dialog's save callback and not from here.
                            !datosFiscalesOk               -> showDatosFiscales = true
                            else                           -> { showTelefonoSheet = false; suscribir(telefono) }
                        }
                    },
                    enabled = !loadingCheckout,
                    shape   = RoundedCornerShape(10.dp),
                    colors  = ButtonDefaults.buttonColors(containerColor = falalaBlueLight, contentColor = falalaBlue)
                ) {
                    // Button content is a RowScope, which lets the icon, spacer and label line up
                    // horizontally.
                    PayButtonContent(loadingCheckout)
                }
            },
            dismissButton = {
                TextButton(onClick = { if (!loadingCheckout) showTelefonoSheet = false }) {
                    Text("Cancelar", color = textSecondary, fontWeight = FontWeight.SemiBold)
                }
            }
        )
    }

    // ── Datos fiscales (pre-checkout) ─────────────────────────────────────
    if (showDatosFiscales) {
        // Billing dialog; its save callback is the only other place that starts a charge.
        DatosFiscalesDialog(bearerToken, {
            // Marked true so later attempts skip the billing dialog, then both dialogs close and
            // the charge starts with the number in the sheet.
            datosFiscalesOk = true
            showDatosFiscales = false
            showTelefonoSheet = false
            suscribir(telefono)
        }, { showDatosFiscales = false })
    }

    // ── Espera aprobación Nequi ───────────────────────────────────────────
    if (nequiMessageId.isNotBlank()) {
        // Waiting dialog keyed by the message id; the amount is only used for display.
        NequiEsperandoDialog(
            bearerToken,
            nequiMessageId,
            19900,
            { nequiMessageId = ""; pagoExitoso = true },
            { nequiMessageId = "" }
        )
    }

    // ── Pago exitoso ──────────────────────────────────────────────────────
    if (pagoExitoso) {
        // Success dialog; dismissing it clears pagoExitoso, while the badge depends only on
        // confirmarPlan setting esGold.
        AlertDialog(
            onDismissRequest = { pagoExitoso = false },
            containerColor = surfaceW,
            title          = {
                Text("¡Bienvenido a Gold!", fontWeight = FontWeight.ExtraBold, fontSize = 18.sp,
                    textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
            },
            text           = {
                Text(
                    "Tu pago fue recibido.\nAhora accedes a todos los beneficios Gold.",
                    color      = textSecondary,
                    fontSize   = 13.sp,
                    lineHeight = 18.sp,
                    textAlign  = TextAlign.Center,
                    modifier   = Modifier.fillMaxWidth()
                )
            },
            confirmButton  = {
                LaunchedEffect(Unit) { pagoExitosoEffect() }
                Button(
                    onClick = { SoundManager.tap(); pagoExitoso = false },
                    shape   = RoundedCornerShape(10.dp),
                    colors  = ButtonDefaults.buttonColors(containerColor = falalaBlueLight, contentColor = falalaBlue)
                ) { Text("¡Genial! 🎉", fontWeight = FontWeight.Bold) }
            }
        )
    }
}

/** Consulta si el usuario ya tiene sus datos fiscales completos (necesarios para facturar). */
private fun verificarDatosFiscales(bearer: String, onResult: (Boolean) -> Unit) {
    // Asks the server whether billing data is on file and reports the answer as a single Boolean.
    ApiClient.get().obtenerDatosFiscales(bearer).enqueue(object : Callback<Map<String, Any>> {
        override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
            // Only a "completo" value equal to Boolean true counts; a missing key, any other value
            // or a null body from an HTTP error gives false.
            onResult(response.body()?.get("completo") == true)
        }
        // On failure the answer is false, so the user is asked for billing data again rather than
        // being blocked.
        override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) { onResult(false) }
    })
}

/** Celular Nequi: 10 dígitos y empieza en 3. */
internal fun telefonoNequiValido(telefono: String): Boolean = Regex("3\\d{9}").matches(telefono)

/** Contenido del botón de pago del sheet: spinner mientras se inicia el cobro. */
@Composable
private fun RowScope.PayButtonContent(loading: Boolean) {
    // Spinner while loading; otherwise the Nequi logo and label sit side by side in the button
    // row.
    if (loading) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = falalaBlue, strokeWidth = 2.dp)
    } else {
        // The logo is decorative, so it has no content description and the label carries the
        // meaning.
        Image(painterResource(R.drawable.ic_nequi_logo), contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("Pagar con Nequi", fontWeight = FontWeight.Bold)
    }
}

/** Pide cédula/NIT, nombre y correo para la factura electrónica y los guarda en el servidor. */
@Composable
private fun DatosFiscalesDialog(bearer: String, onGuardado: () -> Unit, onDismiss: () -> Unit) {
    // Form fields start empty every time the dialog opens; nothing is prefilled from the server.
    var documento by remember { mutableStateOf("") }
    var nombre by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    // True while the save request is in flight; it disables the save button and blocks dismissal.
    var guardando by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Sends the form as a map of three fields and calls onGuardado only on a 2xx answer.
    fun guardar() {
        // The old error is cleared so only the result of this attempt is shown.
        guardando = true; error = null
        // Values are trimmed but not otherwise checked here; the server's answer decides whether
        // they are accepted.
        val body = mapOf<String, Any>("numeroDocumento" to documento.trim(), "nombre" to nombre.trim(), "email" to email.trim())
        ApiClient.get().guardarDatosFiscales(bearer, body).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                guardando = false
                // On success the caller closes this dialog and starts the charge; on an HTTP error
                // the dialog stays open with a message.
                if (response.isSuccessful) onGuardado()
                else error = response.mensajeError("No se pudieron guardar tus datos")
            }
            // Transport failures re-enable the button and show a connectivity message so the user
            // can retry.
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                guardando = false; error = "Sin conexión — verifica tu internet"
            }
        })
    }

    // Dismissal by tapping outside or by Cancelar is ignored while a save is running.
    AlertDialog(
        onDismissRequest = { if (!guardando) onDismiss() },
        containerColor = surfaceW,
        title = { Text("Datos para tu factura", fontWeight = FontWeight.ExtraBold, fontSize = 17.sp) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Los necesitamos una sola vez para emitir tu factura electrónica.",
                    color = textSecondary, fontSize = 13.sp)
                // Keeps letters, digits and hyphens only, for example "1.234.567-8" becomes
                // "1234567-8"; the keyboard is numeric, but pasted letters still pass.
                OutlinedTextField(documento, { documento = it.filter { c -> c.isLetterOrDigit() || c == '-' } },
                    label = { Text("Cédula o NIT") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), modifier = Modifier.fillMaxWidth())
                // Name and email are stored exactly as typed, apart from the trim at send time.
                OutlinedTextField(nombre, { nombre = it }, label = { Text("Nombre o razón social") },
                    singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(email, { email = it }, label = { Text("Correo para la factura") },
                    singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    modifier = Modifier.fillMaxWidth())
                // Shows the last save error under the fields until the next attempt clears it.
                error?.let { Text(it, color = Color(0xFFDC2626), fontSize = 12.sp) }
            }
        },
        confirmButton = {
            Button(
                onClick = { SoundManager.tap(); guardar() },
                enabled = !guardando,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = falalaBlueLight, contentColor = falalaBlue)
            ) {
                // Spinner replaces the label while the save request runs.
                if (guardando) CircularProgressIndicator(modifier = Modifier.size(18.dp), color = falalaBlue, strokeWidth = 2.dp)
                else Text("Guardar y pagar", fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = {
            TextButton(onClick = { if (!guardando) onDismiss() }) {
                Text("Cancelar", color = textSecondary, fontWeight = FontWeight.SemiBold)
            }
        }
    )
}

/**
 * Espera a que el usuario apruebe el cobro en su app Nequi, consultando su estado cada pocos
 * segundos. Aprobado → onAprobado; rechazado, expirado o cancelado se muestra y Cerrar → onCerrar.
 */
@Composable
private fun NequiEsperandoDialog(
    bearer: String,
    messageId: String,
    monto: Int,
    onAprobado: () -> Unit,
    onCerrar: () -> Unit
) {
    // Keyed by messageId, so a new charge starts again from "pendiente" instead of reusing a
    // finished status.
    var estado by remember(messageId) { mutableStateOf("pendiente") }
    // The effect restarts for each new id and is cancelled when the dialog leaves composition,
    // which ends polling after Cerrar or approval.
    LaunchedEffect(messageId) {
        // Polls while the status is "pendiente"; any other stored status ends the loop and
        // switches the dialog to its failure text.
        while (estado == "pendiente") {
            // Waits before every request, so the first check runs three seconds after the charge
            // was created and each retry waits three seconds more.
            delay(3000)
            // A network failure or an empty answer keeps waiting.
            val r = try { ApiClient.get().estadoPagoNequi(bearer, messageId).awaitResponse() } catch (e: IOException) { null }
            // A missing response, body or estado skips to the next round while the stored status
            // stays "pendiente".
            val nuevo = r?.body()?.estado ?: continue
            // An approval is handed to the caller and ends the loop without storing the status;
            // the caller then removes this dialog.
            if (nuevo == "aprobado") { onAprobado(); break }
            // Any other value is stored, and "pendiente" keeps the loop going while statuses such
            // as a rejection end it.
            estado = nuevo
        }
    }
    // Drives every part of the dialog: spinner or warning icon, title, message and button label.
    val esperando = estado == "pendiente"
    // Tapping outside only closes the dialog after a final status; while waiting, the button is
    // the only way out, and it stops polling.
    AlertDialog(
        onDismissRequest = { if (!esperando) onCerrar() },
        containerColor = surfaceW,
        icon = {
            if (esperando) CircularProgressIndicator(modifier = Modifier.size(32.dp), color = falalaBlue, strokeWidth = 3.dp)
            else Text("⚠️", fontSize = 32.sp)
        },
        title = {
            Text(if (esperando) "Aprueba el pago en Nequi" else "El pago no se completó",
                fontWeight = FontWeight.ExtraBold, fontSize = 17.sp, textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth())
        },
        text = {
            Text(
                if (esperando) "Abre Nequi y acepta la notificación de $${"%,d".format(monto).replace(',', '.')} COP. Te avisamos apenas se apruebe."
                else "Nequi reporta el pago como $estado. Puedes intentarlo de nuevo.",
                color = textSecondary, fontSize = 13.sp, lineHeight = 18.sp, textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth()
            )
        },
        confirmButton = {
            TextButton(onClick = { SoundManager.tap(); onCerrar() }) {
                // The same button closes the dialog in both states; only its label changes.
                Text(if (esperando) "Cerrar" else "Entendido", color = textSecondary, fontWeight = FontWeight.SemiBold)
            }
        }
    )
}

/** Celebra el pago aprobado con el sonido de guardado, una vez el diálogo de éxito está en pantalla. */
private suspend fun pagoExitosoEffect() {
    // The short pause lets the success dialog appear before the sound; closing the dialog within
    // that time cancels the effect, so no sound plays.
    delay(300)
    // Plays the save sound once for each time the success dialog is shown.
    SoundManager.save()
}
