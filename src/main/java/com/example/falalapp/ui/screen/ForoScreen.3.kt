package com.example.falalapp.ui.screen

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.example.falalapp.model.ForoPage
import com.example.falalapp.model.ForoPregunta
import com.example.falalapp.network.ApiClient
import java.text.SimpleDateFormat
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// ---------- Colores ----------
private val COBRE = Color(0xFFB07456)
private val BRUMA = Color(0xFFE8DED0)
private val PAPEL = Color(0xFFFAF4EC)
private val NEGRO = Color(0xFF1A0F0A)
private val GRIS_TXT = Color(0xFF6B5A4E)
private val ORO = Color(0xFFC7A24E)
private val TINTA = NEGRO
private val CARMIN = Color(0xFF7A3B2E)
private val PIZARRA = GRIS_TXT

// ---------- Categorias (a elegir) ----------
val CATEGORIAS = listOf("General", "Amor", "Trabajo", "Salud", "Espiritual", "Pareja", "Familia")
/**
 * "Todas" comes first and is the sentinel that cargar() turns into no category filter.
 */
val CATEGORIAS_FILTRO = listOf("Todas") + CATEGORIAS

/**
 * Parses server timestamps in Locale.US so month and day names never depend on the device, then
 * formats them in the device locale; any parse failure returns the input unchanged.
 */
fun fechaCorta(iso: String): String = try {
    SimpleDateFormat("d MMM HH:mm", Locale.getDefault()).format(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(iso) ?: iso)
} catch (e: Exception) { iso }

/**
 * Matching ignores case; "General", "Todas" and any unknown category fall back to PIZARRA.
 */
fun colorCategoria(cat: String): Color = when (cat.lowercase()) {
    "amor" -> Color(0xFFC94475)
    "trabajo" -> Color(0xFF3D8B8B)
    "salud" -> Color(0xFF5FA85A)
    "espiritual" -> Color(0xFF6344A8)
    "pareja" -> Color(0xFFB07456)
    "familia" -> Color(0xFFC7A24E)
    else -> PIZARRA
}

// ---------- Pantalla ----------
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ForoScreen(
    comunidad: String,
    onBack: () -> Unit,
    onVerRuedaPregunta: (Int) -> Unit,
    onVerPerfil: (Int) -> Unit = {},
    onVerCarta: (Int) -> Unit = {}
) {
    val preguntas = remember { mutableStateOf<List<ForoPregunta>>(emptyList()) }
    val cargando = remember { mutableStateOf(true) }
    val categoriaFil = remember { mutableStateOf("Todas") }
    val busqueda = remember { mutableStateOf("") }
    val detalle = remember { mutableStateOf<ForoPregunta?>(null) }
    val showNueva = remember { mutableStateOf(false) }
    val snack = remember { mutableStateOf("") }

    // Loads the first page of questions; "Todas" and a blank search mean no filter
    fun cargar() {
        cargando.value = true
        val cat = if (categoriaFil.value == "Todas") null else categoriaFil.value
        val q = busqueda.value.ifBlank { null }
        ApiClient.get().listarPreguntas(cat, q, 1).enqueue(object : Callback<ForoPage> {
            override fun onResponse(c: Call<ForoPage>, r: Response<ForoPage>) {
                cargando.value = false
                // A missing body clears the list rather than keeping the previous results.
                preguntas.value = r.body()?.items ?: emptyList()
            }
            // On network failure the previous list stays visible.
            override fun onFailure(c: Call<ForoPage>, t: Throwable) { cargando.value = false }
        })
    }

    fun cargarDetalle(id: Int) {
        ApiClient.get().detallePregunta(id).enqueue(object : Callback<ForoPregunta> {
            override fun onResponse(c: Call<ForoPregunta>, r: Response<ForoPregunta>) {
                // A missing body resets detalle to null; a network failure leaves the current
                // detail untouched.
                detalle.value = r.body()
            }
            override fun onFailure(c: Call<ForoPregunta>, t: Throwable) {}
        })
    }

}
