package com.example.falalapp

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.example.falalapp.ui.Screen
import com.example.falalapp.ui.theme.FalalaTheme

class MainActivity : ComponentActivity() {

    /**
     * Registered as a property initializer so it exists before the activity is started, which
     * registerForActivityResult requires. The grant result is ignored.
     */
    val notifPermLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    // Procesa los extras de una push notification y deja el estado listo
    // para que la UI navegue a la pantalla correspondiente.
    private fun procesarIntentNotificacion(intent: Intent) {
        val convId = intent.getStringExtra("conversacionId")
        val lugarId = intent.getStringExtra("lugarId")
        val abrir = intent.getBooleanExtra("abrirChat", false)
        val tipoIntent = intent.getStringExtra("tipo")

        // Typed payloads are checked before the generic chat branch. A welcome_credit push also
        // carries lugarId and would otherwise be taken for a chat deep link.
        if (tipoIntent == "transferencia") {
            // Payload de transferencia — setear estados
            notifTransferenciaId = intent.getStringExtra("transferenciaId")
            notifTransferenciaTitle = intent.getStringExtra("notifTitle")
            notifTransferenciaBody = intent.getStringExtra("notifBody")
            // Limpiar extras para no reprocesar
            intent.removeExtra("tipo")
            intent.removeExtra("transferenciaId")
            intent.removeExtra("notifTitle")
            intent.removeExtra("notifBody")
            Log.d("Falala", "Transferencia push: id=${notifTransferenciaId}")
        } else if (tipoIntent == "invitacion_evento") {
            // Invitado a un evento/lugar — abrir detalle del lugar.
            // Se acepta `eventoSlug` o, si falta, `slug`.
            val slug = intent.getStringExtra("eventoSlug")
                ?: intent.getStringExtra("slug")
            // A blank or missing slug leaves the state untouched, but the extras are still removed
            // below.
            if (!slug.isNullOrBlank()) {
                notifEventoSlug = slug
                // Bumping notifVersion marks a new request. The navigate* functions do nothing
                // while it is still 0.
                notifVersion++
            }
            intent.removeExtra("tipo")
            intent.removeExtra("eventoSlug")
            intent.removeExtra("slug")
            Log.d("Falala", "Invitación evento push: slug=$notifEventoSlug")
        } else if (tipoIntent == "pago_confirmado") {
            // Pago confirmado — navegar a la pantalla de facturas.
            notifSimpleRoute = Screen.Facturas.route
            notifVersion++
            intent.removeExtra("tipo")
            intent.removeExtra("facturaId")
            intent.removeExtra("estado")
        } else if (tipoIntent == "welcome_credit") {
            // Crédito de bienvenida — abrir Pautar del lugar, o tarjetas si
            // no llegó un lugar.
            val lName = intent.getStringExtra("lugarNombre")
            notifSimpleRoute = if (!lugarId.isNullOrBlank()) {
                // The name becomes a path segment, so it is percent-encoded; navigation decodes it
                // once. For example, "Café Sol" becomes "Caf%C3%A9%20Sol". A null name gives an
                // empty segment.
                val nameEnc = Uri.encode(lName ?: "")
                "pautar/$lugarId/$nameEnc"
            } else "tarjetas?id="
            notifVersion++
            intent.removeExtra("tipo")
            intent.removeExtra("lugarId")
            intent.removeExtra("lugarNombre")
        } else if (tipoIntent == "roi_report") {
            // Informe de ROI — abrir la pantalla de métricas.
            notifSimpleRoute = Screen.Metricas.route
            notifVersion++
            intent.removeExtra("tipo")
        } else if (abrir || !convId.isNullOrBlank() || !lugarId.isNullOrBlank()) {
            notifConversacionId = convId
            notifLugarId = lugarId
            notifLugarNombre = intent.getStringExtra("lugarNombre")
            // The extra is read as a string. Only the exact text "true" sets the flag; a missing
            // or different value gives false.
            notifDueno = intent.getStringExtra("dueno") == "true"
            notifAbrirChat = true
            notifVersion++
            intent.removeExtra("abrirChat")
            intent.removeExtra("conversacionId")
            intent.removeExtra("lugarId")
            Log.d("Falala", "Deep link: convId=$notifConversacionId lugarId=$notifLugarId dueno=$notifDueno")
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        procesarIntentNotificacion(intent)
    }

    override fun onResume() {
        super.onResume()
        AppAnalytics.onForeground(this)
    }

    override fun onPause() {
        super.onPause()
        AppAnalytics.onBackground()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        installSplashScreen()
        enableEdgeToEdge()

        // Cold start via push notification — procesar intent antes de que Compose monte
        procesarIntentNotificacion(intent)

        // Limpiar historial de chat IA en todo arranque frío (no recreación por rotación).
        if (savedInstanceState == null) {
            getSharedPreferences("falala_prefs", MODE_PRIVATE)
                .edit().remove("chat_ai_messages").apply()
        }

        setContent {
            FalalaTheme {
                MainContent(this@MainActivity)
            }
        }
    }

    /**
     * Compose state, so screens reading these recompose when a push arrives. Only this class
     * writes the private-set fields.
     */
    var notifConversacionId by mutableStateOf<String?>(null)
        private set
    var notifLugarId by mutableStateOf<String?>(null)
        private set
    var notifLugarNombre by mutableStateOf<String?>(null)
        private set
    var notifDueno by mutableStateOf(false)
        private set
    /**
     * Public setter so navigateToChat can clear it after navigating.
     */
    var notifAbrirChat by mutableStateOf(false)
    var notifEventoSlug by mutableStateOf<String?>(null)
    var notifVersion by mutableIntStateOf(0)
        private set

    // Transferencia push-payload
    var notifTransferenciaId by mutableStateOf<String?>(null)
    var notifTransferenciaTitle by mutableStateOf<String?>(null)
        private set
    var notifTransferenciaBody by mutableStateOf<String?>(null)
        private set

    /**
     * Read by MainNavContent's own notification effects. Pushes reach their screens through
     * navigateToChat and navigateToRoute (see MainContent), so nothing sets these and each push
     * opens its screen once.
     */
    var notifConvId by mutableStateOf<String?>(null)
    val notifLugarDueno get() = notifDueno
    var notifPautaLugarId by mutableStateOf<String?>(null)
    var notifOpenCrearLugar by mutableStateOf(false)

    /** El poller de mensajes corre mientras hay sesión y se cancela al salir. */
    fun checkProfile(userProfile: UserProfile) = registerMensajesPoller(userProfile, this)

    // Ruta de navegación directa pedida por una notificación.
    // Se limpia después de navegar, igual que el resto.
    var notifSimpleRoute by mutableStateOf<String?>(null)

}
