package com.example.falalapp.ui.screen

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.falalapp.AppAnalytics
import com.example.falalapp.model.ChatRequest
import com.example.falalapp.model.ChatResponse
import com.example.falalapp.network.ApiClient
import com.example.falalapp.util.SoundManager
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.net.SocketTimeoutException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Estado del chat: mensajes, entrada y sesión, guardados en
 * SharedPreferences para sobrevivir a matar la app.
 */
class ChatViewModel(app: Application) : AndroidViewModel(app) {

    data class UiState(
        val messages: List<UiMessage> = emptyList(),
        val input: String = "",
        val loading: Boolean = false,
        /** Verdadero mientras las burbujas del bot se van entregando de a una. */
        val entregando: Boolean = false,
        val sessionId: String = "",
    ) {
        /** Solo se puede enviar si no hay petición ni entrega en curso. */
        val puedeEnviar: Boolean get() = !loading && !entregando
    }

    private val prefs = app.getSharedPreferences("falala_prefs", Context.MODE_PRIVATE)
    private val gson = Gson()

    private val _state = MutableStateFlow(
        UiState(
            sessionId = prefs.getString(SESSION_KEY, null)
                ?: UUID.randomUUID().toString().also { prefs.edit().putString(SESSION_KEY, it).apply() }
        )
    )
    val state: StateFlow<UiState> = _state.asStateFlow()

    /** La carga de los mensajes guardados; el saludo inicial espera a que termine. */
    private val carga: Job

    init {
        // Cargar mensajes guardados si aún no hay ninguno en memoria.
        carga = viewModelScope.launch {
            val cargados = withContext(Dispatchers.IO) { cargarMensajes() }
            // Only fills an empty list, so a message sent before loading finishes is not
            // overwritten.
            _state.update { if (it.messages.isEmpty()) it.copy(messages = cargados) else it }
        }
    }

    fun onInputChange(t: String) = _state.update { it.copy(input = t) }

    /** El envío en curso (petición y entrega); una conversación nueva lo cancela. */
    private var envio: Job? = null

    /** Último texto enviado, para restaurarlo en el campo si falla la red. */
    private var pendingText = ""

    /** Si el último fallo de red fue un timeout; decide el mensaje de error. */
    private var ultimoFalloFueTimeout = false

    private val sessionId: String get() = _state.value.sessionId

    /** Transforma la petición antes de enviarla (por ejemplo, para añadir la ubicación). */
    var conUbicacion: (ChatRequest) -> ChatRequest = { it }

    fun send(text: String) {
        // Blank text is ignored, and a new send is refused while a request or delivery is running,
        // so pendingText only holds one text.
        if (text.isBlank() || !_state.value.puedeEnviar) return
        SoundManager.send()
        pendingText = text
        _state.update {
            it.copy(
                messages = it.messages + UiMessage.User(text),
                input = "",
                loading = true,
            )
        }
        envio = viewModelScope.launch {
            val resp = pedir(text)
            _state.update { it.copy(loading = false) }
            if (resp == null) {
                // Si falla, el texto vuelve al campo de entrada.
                _state.update { st ->
                    st.copy(
                        messages = st.messages + UiMessage.Bot(msgFallo()),
                        input = pendingText,
                    )
                }
                pendingText = ""
                persistir()
                return@launch
            }
            pendingText = ""
            entregar(resp)
        }
    }

    /** Envía el mensaje; devuelve null si la petición falla o no trae cuerpo. */
    private suspend fun pedir(text: String): ChatResponse? =
        suspendCancellableCoroutine { cont ->
            AppAnalytics.preguntaIa()
            val call = ApiClient.get().sendMessage(conUbicacion(ChatRequest(sessionId, text)))
            // Cancelling the coroutine, for example when viewModelScope is cleared, also aborts
            // the HTTP call.
            cont.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback<ChatResponse> {
                override fun onResponse(
                    c: Call<ChatResponse>,
                    r: Response<ChatResponse>,
                ) {
                    // Retrofit gives a null body for non-2xx responses, so HTTP errors also take
                    // the failure path in send, worded as no connection. The isActive check skips
                    // resuming after the call was cancelled.
                    ultimoFalloFueTimeout = false
                    if (cont.isActive) cont.resume(r.body())
                }
                override fun onFailure(c: Call<ChatResponse>, t: Throwable) {
                    // Set before resuming, so msgFallo already sees this value when pedir returns.
                    ultimoFalloFueTimeout = t is SocketTimeoutException
                    if (cont.isActive) cont.resume(null)
                }
            })
        }

    /** Mensaje de error según el tipo de fallo. */
    private fun msgFallo(): String =
        if (ultimoFalloFueTimeout)
            "Me está tomando más de lo normal. Tu mensaje quedó listo: toca enviar para reintentar."
        else
            "Sin conexión. Tu mensaje quedó en el campo: toca enviar para reintentar."

    /** Entrega las burbujas una a una con pausa, luego las categorías, y
     *  persiste al terminar. */
    private suspend fun entregar(data: ChatResponse) {
        _state.update { it.copy(entregando = true) }

        // Con cancelación o error, `entregando` vuelve a false y se persiste igual.
        try {
            // Null and blank entries are dropped, so textos can be empty even when mensajes is
            // not.
            val textos = data.mensajes?.filterNotNull()?.filter { it.isNotBlank() }.orEmpty()
            SoundManager.receive()
            // Previous bubbles stop animating before the new ones arrive.
            desanimar()

            textos.forEachIndexed { i, t ->
                _state.update { it.copy(messages = it.messages + UiMessage.Bot(t, animate = true)) }
                // The place card goes right after the first bubble.
                if (i == 0 && data.lugar != null) {
                    _state.update { it.copy(messages = it.messages + UiMessage.Cards(listOf(data.lugar))) }
                }
                // delay = 120 + ceil(t.length/6) * 16, acotado a [200,700].
                delay((120L + ((t.length + 5) / 6) * 16L).coerceIn(200L, 700L))
                desanimar() // una burbuja ya leída no se vuelve a animar
            }
            // Without any text, the card is still shown on its own.
            if (data.lugar != null && textos.isEmpty()) {
                _state.update { it.copy(messages = it.messages + UiMessage.Cards(listOf(data.lugar))) }
            }

            // Las categorías van después del texto, con una pausa breve.
            val cats = data.categorias
            if (!cats.isNullOrEmpty()) {
                delay(150)
                _state.update { it.copy(messages = it.messages + UiMessage.Categories(cats)) }
            }

            // Respuesta sin texto, lugar ni categorías: mensaje por defecto.
            if (textos.isEmpty() && data.lugar == null && cats.isNullOrEmpty()) {
                _state.update { it.copy(messages = it.messages + UiMessage.Bot("Cuéntame, ¿en qué te puedo ayudar con tus hijos?")) }
            }
        } catch (e: CancellationException) {
            desanimar()
            // Rethrown so cancellation keeps propagating; finally still clears entregando and
            // persists.
            throw e
        } finally {
            // Runs on success, error and cancellation, so puedeEnviar cannot stay false.
            _state.update { it.copy(entregando = false) }
            persistir()
        }
    }

    /** Apaga la animación de las burbujas del bot ya mostradas. */
    private fun desanimar() = _state.update { st ->
        st.copy(messages = st.messages.map {
            if (it is UiMessage.Bot && it.animate) it.copy(animate = false) else it
        })
    }

    /** Saludo inicial solo en memoria si aún no hay mensajes (ya cargados los guardados); no persiste. */
    fun saludoInicialSiVacio(texto: String) {
        viewModelScope.launch {
            carga.join()
            _state.update { if (it.messages.isEmpty()) it.copy(messages = listOf(UiMessage.Bot(texto))) else it }
        }
    }

    /** Nueva conversación: nuevo sessionId y solo el saludo. */
    fun nuevaConversacion(saludo: String) {
        val nueva = UUID.randomUUID().toString()
        // The new id is stored, so the next launch reuses it.
        prefs.edit().putString(SESSION_KEY, nueva).apply()
        _state.value = UiState(
            messages = listOf(UiMessage.Bot(saludo)),
            sessionId = nueva,
        )
        // A reply still pending or being delivered belongs to the old conversation.
        envio?.cancel()
        // Unlike saludoInicialSiVacio, this greeting is saved to disk.
        persistir()
    }

    /**
     * Guarda en disco los últimos mensajes para sobrevivir a matar la app.
     */
    fun persistir() {
        // The snapshot is taken on the calling thread, so later state changes don't alter what
        // gets saved. Only the 60 most recent messages are kept.
        val snapshot = _state.value.messages.takeLast(60) // acota disco
        viewModelScope.launch(Dispatchers.IO) {
            val payload = snapshot.map { m ->
                when (m) {
                    is UiMessage.User -> mapOf("type" to "user", "text" to m.text)
                    // animate no se persiste: las burbujas cargadas de disco no se animan.
                    is UiMessage.Bot -> mapOf("type" to "bot", "text" to m.text)
                    is UiMessage.Cards -> mapOf("type" to "cards", "json" to gson.toJson(m.lugares))
                    is UiMessage.Categories -> mapOf("type" to "cats", "json" to gson.toJson(m.cats))
                }
            }
            // A failed write is ignored; the previous saved list stays.
            runCatching {
                prefs.edit().putString(MSGS_KEY, gson.toJson(payload)).apply()
            }
        }
    }

    private fun cargarMensajes(): List<UiMessage> {
        val json = prefs.getString(MSGS_KEY, null)
        if (json.isNullOrBlank()) return emptyList()
        // Any malformed stored JSON yields an empty list instead of an error.
        return runCatching {
            val arr = JsonParser.parseString(json).asJsonArray
            arr.mapNotNull { el ->
                val o = el.asJsonObject
                val texto = o.get("text")?.asString
                when (o.get("type")?.asString) {
                    "user" -> texto?.let { UiMessage.User(it) }
                    "bot" -> texto?.let { UiMessage.Bot(it) }
                    "cards" -> o.get("json")?.asString?.let {
                        runCatching {
                            // A plain List class makes Gson return maps, strings and doubles, not
                            // the original element types. An entry that fails to parse is dropped
                            // alone.
                            UiMessage.Cards(gson.fromJson(it, List::class.java))
                        }.getOrNull()
                    }
                    "cats" -> o.get("json")?.asString?.let {
                        runCatching {
                            UiMessage.Categories(gson.fromJson(it, List::class.java))
                        }.getOrNull()
                    }
                    else -> null
                }
            }
        }.getOrElse { emptyList() }
    }

    companion object {
        private const val SESSION_KEY = "chat_ai_session"
        private const val MSGS_KEY = "chat_ai_messages"
    }
}
