/*
 * Builds the sign-in screen: a header with the mascot and title, a Google sign-in button, a list
 * of benefits, and a collapsible email section that has login and registration tabs. AuthScreen
 * owns every piece of state. It passes the shared loading and error MutableState objects
 * themselves to googleLogin, LoginContent and RegisterContent, so any flow can start the spinner
 * or post a message that every part of the screen then shows. Registration checks its fields
 * locally and then sends the request with a callback. FalalaTextField and FalalaButton give both
 * forms the same inputs and button.
 */
package com.example.falalapp.ui.screen

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.*
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.credentials.CredentialManager
import com.example.falalapp.UserProfile
import com.example.falalapp.network.ApiClient
import com.example.falalapp.ui.component.IconBadge
import com.example.falalapp.ui.component.Ph
import com.example.falalapp.ui.component.PhosphorIcon
import com.example.falalapp.ui.theme.*
import com.example.falalapp.util.SoundManager
import kotlinx.coroutines.launch

// ─────────────────────────────────────────────────────────────────────────────
// FalalApp — Pantalla de autenticación
// ─────────────────────────────────────────────────────────────────────────────

private val benefits = listOf(
    "\uE478" to "Encuentra descuentos y cupones exclusivos",
    "\uE62C" to "Cursos para toda la familia",
    "\uE712" to "Entérate de eventos familiares",
    "\uE168" to "Contacta directo con los dueños de los lugares",
    "\uE582" to "Convenios y alianzas especiales",
    "\uE606" to "Disfruta los beneficios Premium"
)

/**
 * Entry composable of the screen. onSuccess is never called here; it is only passed on to the
 * Google, login and registration flows.
 */
@Composable
fun AuthScreen(
    userProfile: UserProfile,
    onSuccess: () -> Unit
) {
    // Context is read once per composition and reused for the CredentialManager and for every flow
    // that needs it.
    val context          = LocalContext.current
    val scope            = rememberCoroutineScope()
    // Index of the selected email tab, matching the label list below: 0 shows LoginContent and 1
    // shows RegisterContent.
    var tab              by remember { mutableStateOf(0) }
    // Kept as a MutableState object, not only a delegated var, so that the holder itself can be
    // handed to other functions that set it from outside this composable.
    val loadingState     = remember { mutableStateOf(false) }
    var loading          by loadingState
    // An empty string means there is no error; both error Text blocks check isNotEmpty before
    // drawing anything.
    val errorState       = remember { mutableStateOf("") }
    var error            by errorState
    // Controls whether the animated email section is expanded; it starts collapsed, so only the
    // Google button shows at first.
    var showEmailSection by remember { mutableStateOf(false) }

    // Login fields are passed to LoginContent as MutableState holders, while the registration
    // fields below are passed as plain values with setter lambdas; either way the typed text stays
    // in AuthScreen while tabs change or the section collapses.
    val loginEmail    = remember { mutableStateOf("") }
    val loginPassword = remember { mutableStateOf("") }
    var regNombre     by remember { mutableStateOf("") }
    var regEmail      by remember { mutableStateOf("") }
    var regPassword   by remember { mutableStateOf("") }
    var regConfirm    by remember { mutableStateOf("") }

    // Remembered so the same CredentialManager instance is kept across recompositions instead of
    // being created on each one.
    val credentialManager = remember { CredentialManager.create(context) }

    // The whole screen scrolls, and imePadding adds bottom padding equal to the keyboard height so
    // the fields near the end can be scrolled above the keyboard.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(surfaceW)
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding()
            .imePadding()
    ) {
        // ── Cabecera ───────────────────────────────────────────────────────
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clipToBounds()
                .pawBackground(),
            contentAlignment = Alignment.Center
        ) {
            // The negative spacing pulls the title 16dp up into the space of the mascot image, so
            // the two overlap.
            Column(
                modifier = Modifier
                    .statusBarsPadding()
                    .padding(top = 20.dp, bottom = 22.dp),
                verticalArrangement = Arrangement.spacedBy((-16).dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The width comes from the height times the aspect ratio: 132dp × 0.6805369 gives
                // about 89.8dp. The image is then tilted 3 degrees counterclockwise.
                Image(
                    painter            = androidx.compose.ui.res.painterResource(
                        com.example.falalapp.R.drawable.mascota
                    ),
                    contentDescription = "Falalá",
                    modifier           = Modifier
                        .height(132.dp)
                        .aspectRatio(0.6805369f)
                        .rotate(-3f)
                )
                Text(
                    "Falalá",
                    color      = textPrimary,
                    fontSize   = 28.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = baloo2,
                    letterSpacing = (-0.5).sp,
                    textAlign  = TextAlign.Center
                )
            }
        }

        Spacer(Modifier.height(22.dp))

        Column(modifier = Modifier.padding(horizontal = 24.dp)) {

            // ── Botón Google ────────────────────────────────────────────────
            Button(
                onClick = {
                    SoundManager.tap()
                    scope.launch {
                        // Runs inside a coroutine from rememberCoroutineScope, so it is cancelled
                        // if AuthScreen leaves the composition. It gets the loading and error
                        // holders, not their current values.
                        googleLogin(
                            manager     = credentialManager,
                            context     = context,
                            loading     = loadingState,
                            userProfile = userProfile,
                            onSuccess   = onSuccess,
                            error       = errorState
                        )
                    }
                },
                modifier       = Modifier.fillMaxWidth().height(56.dp),
                enabled        = !loading,
                shape          = RoundedCornerShape(16.dp),
                colors         = ButtonDefaults.buttonColors(containerColor = Color.White),
                elevation      = ButtonDefaults.buttonElevation(
                    defaultElevation = 3.dp, pressedElevation = 1.dp
                ),
                border         = BorderStroke(1.dp, cardBorder)
            ) {
                // The spinner follows the shared loading flag, so it also shows while an email
                // login or registration is running, and the button is disabled for the same
                // reason.
                if (loading) {
                    CircularProgressIndicator(
                        modifier    = Modifier.size(22.dp),
                        color       = falalaBlue,
                        strokeWidth = 2.dp
                    )
                } else {
                    Icon(
                        painter            = androidx.compose.ui.res.painterResource(
                            com.example.falalapp.R.drawable.ic_google
                        ),
                        contentDescription = null,
                        modifier           = Modifier.size(22.dp),
                        tint               = Color.Unspecified
                    )
                    Spacer(Modifier.width(12.dp))
                    Text(
                        "Continuar con Google",
                        color      = textPrimary,
                        fontSize   = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // Shows the shared error under the Google button, whichever flow set it.
            if (error.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                Text(
                    error,
                    color     = redDanger,
                    fontSize  = 13.sp,
                    textAlign = TextAlign.Center,
                    modifier  = Modifier.fillMaxWidth()
                )
            }

            Spacer(Modifier.height(22.dp))

            // ── "Regístrate, es gratis" + mini caja de beneficios ───────────
            Text(
                "Regístrate, es gratis",
                color      = textSecondary,
                fontSize   = 13.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign  = TextAlign.Center,
                modifier   = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(12.dp))

            // Caja compacta con la lista de beneficios
            Box(
                modifier         = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color(0xFFF7F7F7))
                    .padding(horizontal = 16.dp, vertical = 6.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Column {
                    // Each pair is split into the code given to IconBadge and the caption shown
                    // next to it.
                    benefits.forEach { (icon, text) ->
                        Row(
                            modifier          = Modifier.padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            IconBadge(
                                icon      = icon,
                                size      = 36.dp,
                                iconSize  = 16.sp,
                                radius    = 11.dp,
                                elevation = 2.dp,
                                bgColor   = falalaBlueLight,
                                fgColor   = falalaBlue
                            )
                            Spacer(Modifier.width(14.dp))
                            // weight(1f) gives the caption the rest of the row, so long benefit
                            // texts wrap instead of pushing past the edge.
                            Text(
                                text,
                                color      = textPrimary,
                                fontSize   = 13.5.sp,
                                fontWeight = FontWeight.SemiBold,
                                modifier   = Modifier.weight(1f)
                            )
                        }
                    }
                }
            }

            Spacer(Modifier.height(20.dp))

            // ── Enlace "Usar correo electrónico" ──────────────────────────
            Row(
                modifier          = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .clickable {
                        // Plays the tap sound on every toggle, whether the section opens or
                        // closes.
                        SoundManager.tap()
                        showEmailSection = !showEmailSection
                        // Clearing the error when the section is toggled stops an old message from
                        // showing next to a form it no longer fits.
                        error            = ""
                    }
                    .padding(horizontal = 4.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment     = Alignment.CenterVertically
            ) {
                Text(
                    "Usar correo electrónico",
                    color    = textSecondary,
                    fontSize = 13.sp
                )
                Spacer(Modifier.width(4.dp))
                // The glyph code changes with showEmailSection, so the icon shows whether the
                // section is open.
                PhosphorIcon(
                    name      = if (showEmailSection) "\uE126" else "\uE124",
                    fontSize  = 18.sp,
                    color     = textSecondary
                )
            }

            // ── Sección de correo (colapsable) ────────────────────────────
            AnimatedVisibility(
                visible = showEmailSection,
                enter   = expandVertically(),
                exit    = shrinkVertically()
            ) {
                Column {
                    Spacer(Modifier.height(12.dp))

                    // Shows the same shared error again inside the email section, above the tabs.
                    if (error.isNotEmpty()) {
                        Text(
                            error,
                            color    = redDanger,
                            fontSize = 13.sp,
                            modifier = Modifier.padding(bottom = 10.dp)
                        )
                    }

                    // Tabs
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(inputBg)
                            .padding(4.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment     = Alignment.Top
                    ) {
                        // The position in this list is the tab value: "Iniciar sesión" is 0 and
                        // "Crear cuenta" is 1. Both tabs share the row equally through weight(1f).
                        listOf("Iniciar sesión", "Crear cuenta").forEachIndexed { i, label ->
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(if (tab == i) surfaceW else Color.Transparent)
                                    .clickable { SoundManager.tab(); tab = i; error = "" }
                                    .padding(vertical = 10.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    label,
                                    fontSize   = 13.sp,
                                    fontWeight = if (tab == i) FontWeight.Bold else FontWeight.Normal,
                                    color      = if (tab == i) falalaBlue else textSecondary
                                )
                            }
                        }
                    }

                    Spacer(Modifier.height(16.dp))

                    // Login
                    AnimatedVisibility(visible = tab == 0) {
                        LoginContent(
                            userProfile   = userProfile,
                            context       = context,
                            onSuccess     = onSuccess,
                            loginEmail    = loginEmail,
                            loginPassword = loginPassword,
                            loading       = loadingState,
                            error         = errorState
                        )
                    }

                    // Registro
                    AnimatedVisibility(visible = tab == 1) {
                        // Each setter lambda writes into AuthScreen's delegated state. That
                        // triggers recomposition, which passes the new value back in as the
                        // field's value.
                        RegisterContent(
                            userProfile     = userProfile,
                            context         = context,
                            onSuccess       = onSuccess,
                            nombre          = regNombre,   onNombre    = { regNombre   = it },
                            email           = regEmail,    onEmail     = { regEmail    = it },
                            password        = regPassword, onPassword  = { regPassword = it },
                            confirmPassword = regConfirm,  onConfirm   = { regConfirm  = it },
                            loading         = loadingState,
                            error           = errorState
                        )
                    }

                    Spacer(Modifier.height(8.dp))
                }
            }

            Spacer(Modifier.height(32.dp))
        }
    }
}

/**
 * Registration form. Field values are hoisted to AuthScreen; loading and error are AuthScreen's
 * shared states, which RegisterResponseCallback clears and sets with the outcome.
 */
@Composable
fun RegisterContent(
    userProfile: UserProfile,
    context: Context,
    onSuccess: () -> Unit,
    nombre: String, onNombre: (String) -> Unit,
    email: String, onEmail: (String) -> Unit,
    password: String, onPassword: (String) -> Unit,
    confirmPassword: String, onConfirm: (String) -> Unit,
    loading: MutableState<Boolean>,
    error: MutableState<String>
) {
    // The fields are drawn in the order name, email, password, confirmation, and the submit button
    // comes last.
    Column {
        FalalaTextField(nombre, onNombre, "Nombre", KeyboardType.Text)
        Spacer(Modifier.height(12.dp))
        FalalaTextField(email, onEmail, "Correo electrónico", KeyboardType.Email)
        Spacer(Modifier.height(12.dp))
        FalalaTextField(password, onPassword, "Contraseña", KeyboardType.Password, isPassword = true)
        Spacer(Modifier.height(12.dp))
        FalalaTextField(confirmPassword, onConfirm, "Confirmar contraseña", KeyboardType.Password, isPassword = true)
        Spacer(Modifier.height(20.dp))
        // The shared loading flag disables this button while any request is running, which also
        // stops a second registration from being queued.
        FalalaButton("Registrarme", loading.value) {
            when {
                nombre.isBlank() || email.isBlank() || password.isBlank() -> error.value = "Completa todos los campos"
                // The confirmation is not checked for blank on its own. It must equal a password
                // that has already passed the blank check, so an empty confirmation fails here:
                // "abc" against "" gives "Las contraseñas no coinciden".
                password != confirmPassword -> error.value = "Las contraseñas no coinciden"
                else -> {
                    // loading is set before the request is sent, so the button turns into a
                    // spinner and disables itself before any second tap can send the request
                    // again.
                    loading.value = true
                    // Clears the old validation message so only the outcome of this attempt is
                    // shown.
                    error.value = ""
                    // The values are sent exactly as typed, with no trimming. The click handler
                    // hands the request to enqueue with RegisterResponseCallback and returns
                    // without waiting; that callback gets the same loading and error holders.
                    ApiClient.get()
                        .registroUsuario(mapOf("nombre" to nombre, "email" to email, "password" to password))
                        .enqueue(RegisterResponseCallback(userProfile, context, onSuccess, loading, error))
                }
            }
        }
    }
}

/** Eye while the password is masked; eye-slash while it is shown. */
@Composable
fun PasswordToggleIcon(showing: Boolean) {
    PhosphorIcon(
        name     = if (showing) "\uE224" else Ph.eye,
        fontSize = 20.sp,
        color    = textSecondary
    )
}

/**
 * Single-line outlined input used by the forms. When isPassword is true, it masks the text and
 * adds a button to show or hide it.
 */
@Composable
fun FalalaTextField(
    value: String,
    onValue: (String) -> Unit,
    hint: String,
    keyboard: KeyboardType,
    isPassword: Boolean = false
) {
    // Remembered inside each field, so the two password fields in registration show and hide their
    // text separately, and each starts masked.
    var showPass by remember { mutableStateOf(false) }
    OutlinedTextField(
        value               = value,
        onValueChange       = onValue,
        modifier            = Modifier.fillMaxWidth(),
        label               = { Text(hint) },
        trailingIcon        = if (isPassword) {{
            // Each press plays the tap sound and flips masking for this field only.
            TextButton(onClick = { SoundManager.tap(); showPass = !showPass }) {
                PasswordToggleIcon(showing = showPass)
            }
        }} else null,
        visualTransformation = if (isPassword && !showPass) PasswordVisualTransformation()
                               else VisualTransformation.None,
        keyboardOptions     = KeyboardOptions(keyboardType = keyboard),
        singleLine          = true,
        shape               = RoundedCornerShape(14.dp),
        colors              = OutlinedTextFieldDefaults.colors(
            focusedBorderColor   = purpleMain,
            unfocusedBorderColor = cardBorder,
            cursorColor          = purpleMain,
            focusedLabelColor    = purpleMain
        )
    )
}

/**
 * Full-width submit button. While loading is true it shows a spinner instead of the label and
 * cannot be pressed.
 */
@Composable
fun FalalaButton(
    text: String,
    loading: Boolean,
    onClick: () -> Unit
) {
    // The tap sound is played before the caller's action, and because a disabled button ignores
    // clicks, no sound plays while loading.
    Button(
        onClick  = { SoundManager.tap(); onClick() },
        modifier = Modifier.fillMaxWidth().height(52.dp),
        enabled  = !loading,
        shape    = RoundedCornerShape(14.dp),
        colors   = ButtonDefaults.buttonColors(
            containerColor = falalaBlueLight,
            contentColor   = falalaBlue
        )
    ) {
        // Replaces the label with a spinner, so the button keeps its fixed 52dp height while the
        // request runs.
        if (loading) {
            CircularProgressIndicator(
                modifier    = Modifier.size(20.dp),
                color       = falalaBlue,
                strokeWidth = 2.dp
            )
        } else {
            Text(text, fontWeight = FontWeight.Bold, fontSize = 15.sp)
        }
    }
}
