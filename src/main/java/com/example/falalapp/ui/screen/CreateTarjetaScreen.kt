package com.example.falalapp.ui.screen

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.falalapp.AppCache
import com.example.falalapp.UserProfile
import com.example.falalapp.model.Tarjeta
import com.example.falalapp.network.ApiClient
import com.example.falalapp.ui.component.PhosphorIcon
import com.example.falalapp.ui.theme.falalaBlue
import com.example.falalapp.ui.theme.redDanger
import com.example.falalapp.ui.theme.textPrimary
import com.example.falalapp.ui.theme.textSecondary
import com.example.falalapp.util.mensajeError
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filterNotNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

private val DIAS = listOf("lunes", "martes", "miércoles", "jueves", "viernes", "sábado", "domingo")

/** Los campos editables de una tarjeta, en los estados que TarjetaListCallback llena. */
internal class TarjetaForm {
    val tipo = mutableStateOf("lugar"); val nombre = mutableStateOf("")
    val descripcion = mutableStateOf(""); val descripcionLarga = mutableStateOf("")
    val categorias = mutableStateListOf<String>(); val etiquetas = mutableStateListOf<String>()
    val generoDirigido = mutableStateOf("ambos"); val edadMin = mutableStateOf(""); val edadMax = mutableStateOf("")
    val ciudad = mutableStateOf(""); val zona = mutableStateOf(""); val direccion = mutableStateOf(""); val referencias = mutableStateOf("")
    val telefono = mutableStateOf(""); val whatsapp = mutableStateOf(""); val email = mutableStateOf("")
    val instagram = mutableStateOf(""); val facebook = mutableStateOf(""); val web = mutableStateOf("")
    val horarios = mutableStateMapOf<String, Triple<Boolean, String, String>>()
    val precio = mutableStateOf("")
    val servicios = mutableStateListOf<String>(); val actividades = mutableStateListOf<String>(); val instalaciones = mutableStateListOf<String>()
    val seguridadPersonal = mutableStateOf(false); val seguridadCamaras = mutableStateOf(false)
    val seguridadPrimeros = mutableStateOf(false); val seguridadZonaSegura = mutableStateOf(false)
    val comWifi = mutableStateOf(false); val comCafeteria = mutableStateOf(false)
    val comZonaEspera = mutableStateOf(false); val comEstacionamiento = mutableStateOf(false)
    val requiereReserva = mutableStateOf(false); val linkReserva = mutableStateOf(""); val metodoReserva = mutableStateOf("")
    val portadaUrl = mutableStateOf(""); val galleryUrls = mutableStateListOf<String>(); val videoThumb = mutableStateOf("")

    fun listCallback(loading: MutableState<Boolean>, tarjetaId: String) = TarjetaListCallback(
        loading, tarjetaId, tipo, nombre, descripcion, descripcionLarga, categorias, etiquetas, generoDirigido,
        edadMin, edadMax, ciudad, zona, direccion, referencias, telefono, whatsapp, email, instagram, facebook, web,
        horarios, precio, servicios, actividades, instalaciones, seguridadPersonal, seguridadCamaras, seguridadPrimeros,
        seguridadZonaSegura, comWifi, comCafeteria, comZonaEspera, comEstacionamiento, requiereReserva, linkReserva,
        metodoReserva, portadaUrl, galleryUrls, videoThumb
    )

    /** Cuerpo de POST/PUT api/lugares/mios con los nombres de campo del modelo Tarjeta. */
    fun body(): Map<String, Any> = mapOf(
        "tipo" to tipo.value, "nombre" to nombre.value,
        "descripcion" to descripcion.value, "descripcion_larga" to descripcionLarga.value,
        "categorias" to categorias.toList(), "etiquetas" to etiquetas.toList(),
        "genero_dirigido" to generoDirigido.value,
        "edadMin" to (edadMin.value.toIntOrNull() ?: 0), "edadMax" to (edadMax.value.toIntOrNull() ?: 0),
        "ubicacion" to mapOf("ciudad" to ciudad.value, "zona" to zona.value, "direccion" to direccion.value, "referencias" to referencias.value),
        "contacto" to mapOf(
            "telefonos" to listOf(telefono.value).filter { it.isNotBlank() },
            "whatsapps" to listOf(whatsapp.value).filter { it.isNotBlank() },
            "email" to email.value, "instagram" to instagram.value, "facebook" to facebook.value, "web" to web.value
        ),
        "horarios" to horarios.entries.filter { it.value.first }
            .sortedBy { DIAS.indexOf(it.key).let { i -> if (i < 0) DIAS.size else i } }
            .map { mapOf("dia" to it.key, "apertura" to it.value.second, "cierre" to it.value.third) },
        "precios" to mapOf("desde" to (precio.value.toLongOrNull() ?: 0L), "moneda" to "COP"),
        "servicios" to servicios.toList(), "actividades" to actividades.toList(), "instalaciones" to instalaciones.toList(),
        "seguridad" to mapOf(
            "personal_capacitado" to seguridadPersonal.value, "camaras" to seguridadCamaras.value,
            "primeros_auxilios" to seguridadPrimeros.value, "zona_segura" to seguridadZonaSegura.value
        ),
        "comodidades_padres" to mapOf(
            "wifi" to comWifi.value, "cafeteria" to comCafeteria.value,
            "zona_espera" to comZonaEspera.value, "estacionamiento" to comEstacionamiento.value
        ),
        "reservas" to mapOf("requiere_reserva" to requiereReserva.value, "link_reserva" to linkReserva.value, "metodo" to metodoReserva.value),
    )
}

/**
 * Crea (id vacío: POST) o actualiza (PUT) la tarjeta; TarjetaSaveCallback guarda el id y el estado
 * "saved". Un rechazo del servidor deja el estado en "error" y pasa su mensaje a onError.
 */
internal fun guardarTarjeta(
    token: String, id: String, body: Map<String, Any>,
    createdId: MutableState<String>, autoStatus: MutableState<String>,
    onError: (String) -> Unit = {}, onOk: () -> Unit = {},
) {
    autoStatus.value = "saving"
    val api = ApiClient.get()
    val call = if (id.isBlank()) api.crearTarjeta(token, body) else api.actualizarTarjeta(token, id, body)
    val save = TarjetaSaveCallback(createdId, autoStatus)
    call.enqueue(object : Callback<Tarjeta> {
        override fun onResponse(c: Call<Tarjeta>, r: Response<Tarjeta>) {
            save.onResponse(c, r)
            if (r.isSuccessful) onOk() else { autoStatus.value = "error"; onError(r.mensajeError("No se pudo guardar la tarjeta")) }
        }
        override fun onFailure(c: Call<Tarjeta>, t: Throwable) {
            save.onFailure(c, t)
            onError("Sin conexión. Intenta de nuevo.")
        }
    })
}

internal val TARJETA_SECCIONES = listOf(
    "nombre" to "Nombre y tipo", "descCorta" to "Descripción corta", "descLarga" to "Descripción detallada",
    "cat" to "Categorías y etiquetas", "publico" to "Público objetivo", "ubicacion" to "Ubicación",
    "horarios" to "Horarios", "precio" to "Precio de entrada", "contacto" to "Canales de contacto",
    "servicios" to "Servicios y actividades", "seguridad" to "Seguridad y comodidades", "reservas" to "Reservas",
)

@Composable
private fun CdkField(
    label: String, state: MutableState<String>, keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true, placeholder: String? = null, icon: String? = null,
) {
    OutlinedTextField(
        value = state.value, onValueChange = { state.value = it }, modifier = Modifier.fillMaxWidth(),
        label = { Text(label) }, singleLine = singleLine, shape = RoundedCornerShape(12.dp),
        placeholder = placeholder?.let { { Text(it) } },
        leadingIcon = icon?.let { { PhosphorIcon(it, tint = textSecondary, size = 16.sp) } },
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType), colors = getCdkFieldColors(),
    )
}

/** Lista editada como texto separado por comas. */
@Composable
private fun CdkListField(label: String, list: SnapshotStateList<String>) {
    val text = remember(list) { mutableStateOf(list.joinToString(", ")) }
    OutlinedTextField(
        value = text.value,
        onValueChange = { v ->
            text.value = v
            val items = v.split(',').map { it.trim() }.filter { it.isNotEmpty() }
            list.clear(); list.addAll(items)
        },
        modifier = Modifier.fillMaxWidth(), label = { Text(label) }, placeholder = { Text("Separadas por comas") },
        shape = RoundedCornerShape(12.dp), colors = getCdkFieldColors(),
    )
}

@Composable
private fun CdkSwitch(label: String, state: MutableState<Boolean>) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = textPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Switch(checked = state.value, onCheckedChange = { state.value = it })
    }
}

/** Los campos de una sección de la tarjeta (las claves de las filas de TarjetaProfileContent). */
@Composable
internal fun TarjetaFormSection(form: TarjetaForm, key: String) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        when (key) {
            "nombre" -> {
                CdkField("Nombre del lugar", form.nombre)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf(TipoDoc("lugar", "Lugar"), TipoDoc("profesional", "Profesional"), TipoDoc("evento", "Evento")).forEach { t ->
                        FilterChip(selected = form.tipo.value == t.code, onClick = { form.tipo.value = t.code }, label = { Text(t.label) })
                    }
                }
            }
            "descCorta" -> CdkField("Descripción corta", form.descripcion, singleLine = false)
            "descLarga" -> CdkField("Descripción detallada", form.descripcionLarga, singleLine = false)
            "cat" -> { CdkListField("Categorías", form.categorias); CdkListField("Etiquetas", form.etiquetas) }
            "publico" -> {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf("ambos", "niños", "niñas").forEach { g ->
                        FilterChip(selected = form.generoDirigido.value == g, onClick = { form.generoDirigido.value = g },
                            label = { Text(g.replaceFirstChar { it.uppercase() }) })
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Box(Modifier.weight(1f)) { CdkField("Edad mínima", form.edadMin, KeyboardType.Number) }
                    Box(Modifier.weight(1f)) { CdkField("Edad máxima", form.edadMax, KeyboardType.Number) }
                }
            }
            "ubicacion" -> {
                CdkField("Ciudad", form.ciudad); CdkField("Zona o barrio", form.zona)
                CdkField("Dirección", form.direccion); CdkField("Referencias", form.referencias)
            }
            "horarios" -> DIAS.forEach { dia ->
                val h = form.horarios[dia]
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = h?.first == true, onCheckedChange = { on ->
                        form.horarios[dia] = Triple(on, h?.second ?: "08:00", h?.third ?: "18:00")
                    })
                    Text(dia.replaceFirstChar { it.uppercase() }, color = textPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f))
                    if (h?.first == true) Text("${h.second} – ${h.third}", color = textSecondary, fontSize = 13.sp)
                }
            }
            "precio" -> CdkField("Precio desde (COP)", form.precio, KeyboardType.Number)
            "contacto" -> listOf(
                ContactChannel("Teléfono", "\ue3b8", KeyboardType.Phone, "300 123 4567") to form.telefono,
                ContactChannel("WhatsApp", "\ue4ee", KeyboardType.Phone, "300 123 4567") to form.whatsapp,
                ContactChannel("Correo", "\ue232", KeyboardType.Email, "hola@tulugar.com") to form.email,
                ContactChannel("Instagram", "\ue2d6", KeyboardType.Text, "@tulugar") to form.instagram,
                ContactChannel("Facebook", "\ue24e", KeyboardType.Uri, "facebook.com/tulugar") to form.facebook,
                ContactChannel("Sitio web", "\ue280", KeyboardType.Uri, "https://tulugar.com") to form.web,
            ).forEach { (c, state) -> CdkField(c.label, state, c.type, placeholder = c.hint, icon = c.icon) }
            "servicios" -> {
                CdkListField("Servicios", form.servicios); CdkListField("Actividades", form.actividades)
                CdkListField("Instalaciones", form.instalaciones)
            }
            "seguridad" -> {
                CdkSwitch("Personal capacitado", form.seguridadPersonal); CdkSwitch("Cámaras", form.seguridadCamaras)
                CdkSwitch("Primeros auxilios", form.seguridadPrimeros); CdkSwitch("Zona segura", form.seguridadZonaSegura)
                CdkSwitch("Wifi", form.comWifi); CdkSwitch("Cafetería", form.comCafeteria)
                CdkSwitch("Zona de espera", form.comZonaEspera); CdkSwitch("Estacionamiento", form.comEstacionamiento)
            }
            "reservas" -> {
                CdkSwitch("Requiere reserva", form.requiereReserva)
                AnimatedVisibility(form.requiereReserva.value) {
                    with(remember { ReservasSheetAnimatedContent(form.linkReserva, form.metodoReserva) }) { Content() }
                }
            }
        }
    }
}

private fun parte(ctx: Context, uri: Uri, campo: String, archivo: String, tipo: String): MultipartBody.Part? {
    val bytes = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
    val mime = ctx.contentResolver.getType(uri) ?: tipo
    return MultipartBody.Part.createFormData(campo, archivo, bytes.toRequestBody(mime.toMediaTypeOrNull()))
}

/** Sube, uno tras otro, la portada, las fotos y el video elegidos antes de que la tarjeta existiera. */
private fun subirPendientes(ctx: Context, token: String, id: String, portada: Uri?, galeria: List<Uri>, video: Uri?, done: () -> Unit) {
    val api = ApiClient.get()
    fun subirVideo() {
        val p = video?.let { parte(ctx, it, "video", "video.mp4", "video/mp4") }
        if (p == null) done() else api.subirVideoTarjeta(token, id, "vertical", p).enqueue(UploadMediaCallback(done))
    }
    fun subirGaleria(i: Int) {
        if (i >= galeria.size) return subirVideo()
        val p = parte(ctx, galeria[i], "imagen", "foto.jpg", "image/jpeg")
        if (p == null) subirGaleria(i + 1)
        else api.subirImagenTarjeta(token, id, "galeria", p).enqueue(UploadMediaCallback { subirGaleria(i + 1) })
    }
    val p = portada?.let { parte(ctx, it, "imagen", "portada.jpg", "image/jpeg") }
    if (p == null) subirGaleria(0)
    else api.subirImagenTarjeta(token, id, "portada", p).enqueue(UploadMediaCallback { subirGaleria(0) })
}

@OptIn(FlowPreview::class, ExperimentalLayoutApi::class)
@Composable
fun CreateTarjetaScreen(
    userProfile: UserProfile,
    tarjetaId: String,
    isEdit: Boolean,
    onBack: () -> Unit,
    onGuardar: () -> Unit,
) {
    val ctx = LocalContext.current
    val token = "Bearer ${userProfile.userToken}"
    val form = remember { TarjetaForm() }
    val loading = remember { mutableStateOf(isEdit && tarjetaId.isNotBlank()) }
    val createdId = remember { mutableStateOf(tarjetaId) }
    val autoStatus = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    val portadaUri = remember { mutableStateOf<Uri?>(null) }
    val galleryUris = remember { mutableStateListOf<Uri>() }
    val videoUri = remember { mutableStateOf<Uri?>(null) }
    val portadaPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { it?.let { u -> portadaUri.value = u } }
    val galleryPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { it?.let { u -> galleryUris.add(u) } }
    val videoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { it?.let { u -> videoUri.value = u } }

    LaunchedEffect(Unit) {
        if (loading.value) ApiClient.get().getMisTarjetas(token).enqueue(form.listCallback(loading, tarjetaId))
    }
    // Autoguardado: cada cambio del formulario de una tarjeta que ya existe se envía tras una pausa.
    LaunchedEffect(Unit) {
        snapshotFlow { if (loading.value) null else form.body() }
            .filterNotNull().distinctUntilChanged().drop(1).debounce(800)
            .collect { if (createdId.value.isNotBlank()) guardarTarjeta(token, createdId.value, it, createdId, autoStatus) }
    }

    Column(Modifier.fillMaxSize().background(androidx.compose.ui.graphics.Color.White).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { PhosphorIcon("\ue058", tint = textPrimary, size = 18.sp) }
            Text(if (isEdit) "Editar tarjeta" else "Nueva tarjeta", color = textPrimary, fontSize = 18.sp,
                fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            when (autoStatus.value) {
                "saving" -> Text("Guardando…", color = textSecondary, fontSize = 11.sp)
                "saved" -> Text("Guardado", color = falalaBlue, fontSize = 11.sp)
                "error" -> Text("Error", color = redDanger, fontSize = 11.sp)
            }
            Spacer(Modifier.width(8.dp))
        }
        if (loading.value) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = falalaBlue) }
            return@Column
        }
        Column(
            Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("Fotos y video", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            FlowRow {
                val portada = portadaUri.value?.toString() ?: form.portadaUrl.value
                if (portada.isNotBlank()) CdkMediaTile(portada, null, false, true) { portadaUri.value = null }
                GalleryTiles(form.galleryUrls, galleryUris)
                videoUri.value?.let { CdkMediaTile(it.toString(), null, true, false) { videoUri.value = null } }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { portadaPicker.launch("image/*") }) { Text("Portada", fontSize = 12.sp) }
                OutlinedButton(onClick = { galleryPicker.launch("image/*") }) { Text("Agregar foto", fontSize = 12.sp) }
                OutlinedButton(onClick = { videoPicker.launch("video/*") }) { Text("Video", fontSize = 12.sp) }
            }
            TARJETA_SECCIONES.forEach { (key, titulo) ->
                Text(titulo, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 8.dp))
                TarjetaFormSection(form, key)
            }
            error.value?.let { Text(it, color = redDanger, fontSize = 13.sp) }
            Button(
                onClick = {
                    error.value = null
                    saving.value = true
                    guardarTarjeta(token, createdId.value, form.body(), createdId, autoStatus,
                        onError = { error.value = it; saving.value = false }) {
                        subirPendientes(ctx, token, createdId.value, portadaUri.value, galleryUris.toList(), videoUri.value) {
                            saving.value = false
                            AppCache.invalidateTarjetas()
                            onGuardar()
                        }
                    }
                },
                enabled = !saving.value,
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = falalaBlue),
            ) { Text(if (createdId.value.isBlank()) "Crear tarjeta" else "Guardar", fontWeight = FontWeight.SemiBold) }
            Spacer(Modifier.height(24.dp))
        }
    }
}
