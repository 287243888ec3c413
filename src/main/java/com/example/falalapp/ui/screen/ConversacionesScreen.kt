/*
 * Shows the user's chat conversations as a searchable list that refreshes itself.
 * ConversacionesScreen fetches two lists in parallel: the chats where the user writes as a parent
 * and the chats where the user is the place owner. It merges them newest first and repeats this
 * every 30 seconds while the screen is shown. The search text filters the merged list,
 * ConversacionItem draws each row, and convHora formats each row's time. Three Compose states (the
 * conversations, the loading flag and the query) decide whether the skeleton, the empty message or
 * the list is drawn.
 */
package com.example.falalapp.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.falalapp.R
import com.example.falalapp.UserProfile
import com.example.falalapp.model.ChatConversacion
import com.example.falalapp.network.ApiClient
import com.example.falalapp.ui.component.IconBadge
import com.example.falalapp.ui.component.WppGreen
import com.example.falalapp.ui.component.WppTextPrimary
import com.example.falalapp.ui.component.WppTextSecondary
import com.example.falalapp.ui.theme.SurfaceW
import kotlinx.coroutines.delay
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Tapping a row calls onConversacionClick with the place id, the other participant's name, the
 * place name, whether the user is the owner and the conversation id. onBack is wired only to the
 * arrow in the top bar.
 */
@Composable
fun ConversacionesScreen(
    userProfile: UserProfile,
    onBack: () -> Unit,
    onConversacionClick: (lugarId: Int, otroNombre: String, lugarNombre: String, soyDueno: Boolean, conversationId: String) -> Unit,
) {
    // Built from the profile token and sent as the header on both list requests.
    val token = "Bearer ${userProfile.userToken}"
    // Holds the merged list from the last completed load. Both the search filter and the unread
    // total are derived from it.
    val conversaciones = remember { mutableStateOf<List<ChatConversacion>>(emptyList()) }
    // Stays true until the first pair of requests has finished. Later polls never set it back, so
    // a refresh keeps the current list on screen instead of the skeleton.
    val cargando = remember { mutableStateOf(true) }
    val busqueda = remember { mutableStateOf("") }

    // Recomputed only when the list or the query changes. A blank query returns the list
    // unchanged. Otherwise matching is a case-insensitive substring test on three fields, with
    // null fields treated as empty; for example, "pan" matches a place named "Panadería".
    val filtradas = remember(conversaciones.value, busqueda.value) {
        if (busqueda.value.isBlank()) conversaciones.value
        else conversaciones.value.filter { c ->
            val q = busqueda.value.lowercase()
            (c.lugarNombre ?: "").lowercase().contains(q) ||
            (c.ownerNombre ?: "").lowercase().contains(q) ||
            (c.ultimoTexto ?: "").lowercase().contains(q)
        }
    }

    // Counts over the full list rather than filtradas, so the header total does not change while
    // searching.
    val totalNoLeidos = conversaciones.value.sumOf { it.noLeidos }

    // Starts both requests and merges only after both have answered, whether they succeeded or
    // failed. Each callback increments cargasCompletadas, and whichever arrives second calls
    // merge. Each call creates a fresh counter and fresh lists.
    fun cargar() {
        // Cargar como parent y como dueño en paralelo
        var cargasCompletadas = 0
        // A side that fails keeps the conversations it showed before.
        var listaCliente: List<ChatConversacion> = conversaciones.value.filterNot { it.soyDueno }
        // This split relies on soyDueno being set on the owner results below. It lets the previous
        // owner list survive if the owner request fails on a later poll.
        var listaDueno: List<ChatConversacion> = conversaciones.value.filter { it.soyDueno }
        fun merge() {
            // The sort compares the timestamp strings as text, which orders ISO-style timestamps
            // of the same format chronologically. A null timestamp becomes "" and so falls to the
            // end.
            conversaciones.value = (listaCliente + listaDueno)
                .sortedByDescending { it.ultimoMensajeAt ?: "" }
            // Cleared here and nowhere else, so the skeleton stays until both requests have
            // completed at least once.
            cargando.value = false
        }
        ApiClient.get().chatListarParent(token).enqueue(object : Callback<List<ChatConversacion>> {
            override fun onResponse(call: Call<List<ChatConversacion>>, response: Response<List<ChatConversacion>>) {
                // A response without a body, such as an error status, keeps the client list, so the
                // owner side can still be shown.
                listaCliente = response.body() ?: listaCliente
                // The counter reaches 2 only after both callbacks have run, so merge waits for
                // whichever side finishes last.
                cargasCompletadas++; if (cargasCompletadas == 2) merge()
            }
            override fun onFailure(call: Call<List<ChatConversacion>>, t: Throwable) {
                // A failed request still counts as completed, so a failure on one side never stops
                // the other side from being shown.
                cargasCompletadas++; if (cargasCompletadas == 2) merge()
            }
        })
        ApiClient.get().chatListarDueno(token).enqueue(object : Callback<List<ChatConversacion>> {
            override fun onResponse(call: Call<List<ChatConversacion>>, response: Response<List<ChatConversacion>>) {
                // Marcar las conversaciones del dueño con soyDueno=true
                listaDueno = response.body()?.map { it.apply { soyDueno = true } } ?: listaDueno
                cargasCompletadas++; if (cargasCompletadas == 2) merge()
            }
            override fun onFailure(call: Call<List<ChatConversacion>>, t: Throwable) {
                cargasCompletadas++; if (cargasCompletadas == 2) merge()
            }
        })
    }

    // Carga inicial + polling cada 30 s
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs this block once when the screen enters composition and cancels
        // it when the screen leaves. Cancellation also ends the loop below at its delay.
        cargar()
        // Each poll calls cargar again. The list is replaced when merge runs, while cargando stays
        // false.
        while (true) { delay(30_000); cargar() }
    }

    Scaffold(
        topBar = {
            Surface(shadowElevation = 2.dp, color = SurfaceW) {
                Column {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.padding(start = 4.dp, end = 8.dp, top = 8.dp, bottom = 8.dp),
                    ) {
                        IconButton(onClick = onBack) {
                            Icon(painterResource(R.drawable.ic_arrow_back), null, modifier = Modifier.size(24.dp))
                        }
                        Spacer(Modifier.width(2.dp))
                        Column(Modifier.weight(1f)) {
                            Text("Mensajes", fontWeight = FontWeight.ExtraBold, fontSize = 20.sp, color = WppTextPrimary)
                            // The unread subtitle is left out when the total is zero.
                            if (totalNoLeidos > 0) {
                                Text(
                                    "$totalNoLeidos sin leer",
                                    fontSize = 12.sp, color = WppGreen, fontWeight = FontWeight.SemiBold,
                                )
                            }
                        }
                    }
                    // Barra de búsqueda
                    OutlinedTextField(
                        value = busqueda.value,
                        onValueChange = { busqueda.value = it },
                        placeholder = { Text("Buscar conversación…", fontSize = 14.sp) },
                        leadingIcon = {
                            Icon(
                                painterResource(R.drawable.ic_search),
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = WppTextSecondary,
                            )
                        },
                        trailingIcon = {
                            if (busqueda.value.isNotEmpty()) {
                                // The clear button appears only while the query is non-empty.
                                // Emptying the query makes filtradas return the full list again.
                                IconButton(onClick = { busqueda.value = "" }) {
                                    Icon(painterResource(R.drawable.ic_close), contentDescription = "Limpiar",
                                        modifier = Modifier.size(18.dp), tint = WppTextSecondary)
                                }
                            }
                        },
                        singleLine = true,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 4.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = WppGreen,
                            unfocusedBorderColor = Color(0xFFDDDDDD),
                            focusedContainerColor = Color(0xFFF6F6F4),
                            unfocusedContainerColor = Color(0xFFF6F6F4),
                        ),
                        shape = RoundedCornerShape(12.dp),
                    )
                }
            }
        },
        containerColor = Color.White,
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopStart) {
            when {
                // Loading takes precedence over both the empty state and the list.
                cargando.value -> {
                    Column(
                        modifier = Modifier.fillMaxSize().padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Six placeholder rows mimic the row layout: a 56 dp circle in place of
                        // the avatar, and two bars at half and four-fifths width for the title and
                        // the preview.
                        repeat(6) {
                            Row(
                                Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Box(Modifier.size(56.dp).clip(CircleShape).background(Color(0xFFE5E7EB)))
                                Spacer(Modifier.width(14.dp))
                                Column(Modifier.weight(1f)) {
                                    Box(Modifier.fillMaxWidth(0.5f).height(14.dp).clip(RoundedCornerShape(4.dp)).background(Color(0xFFE5E7EB)))
                                    Spacer(Modifier.height(6.dp))
                                    Box(Modifier.fillMaxWidth(0.8f).height(12.dp).clip(RoundedCornerShape(4.dp)).background(Color(0xFFF3F4F6)))
                                }
                            }
                        }
                    }
                }
                // Reached both when there are no conversations and when the query matches none.
                // The texts below choose between the two cases by whether the query is blank.
                filtradas.isEmpty() -> {
                    Column(
                        Modifier.align(Alignment.Center).padding(32.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        IconBadge(
                            emoji = "\ue17e",
                            size = 96.dp,
                            fontSize = 44.sp,
                            cornerRadius = 30.dp,
                            padding = 6.dp,
                            iconName = "chat",
                        )
                        Spacer(Modifier.height(24.dp))
                        Text(
                            if (busqueda.value.isNotBlank()) "Sin resultados" else "No hay mensajes",
                            color = WppTextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold,
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            if (busqueda.value.isNotBlank()) "Intenta con otros términos"
                            else "Cuando contactes a un lugar, la conversación aparecerá aquí.",
                            color = WppTextSecondary, fontSize = 14.sp,
                            textAlign = TextAlign.Center, lineHeight = 22.sp,
                        )
                    }
                }
                else -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(vertical = 0.dp),
                    ) {
                        // Rows are keyed by conversation id, falling back to the place id as text
                        // when the id is null. This keeps each item's identity across polls and
                        // filtering.
                        items(filtradas, key = { it.id ?: it.lugarId.toString() }) { conv ->
                            ConversacionItem(
                                conv = conv,
                                soySeller = conv.soyDueno,
                                onClick = {
                                    // The other participant: the parent for the owner, the owner
                                    // for the parent.
                                    onConversacionClick(
                                        conv.lugarId,
                                        (if (conv.soyDueno) conv.parentNombre else conv.ownerNombre) ?: "",
                                        conv.lugarNombre,
                                        conv.soyDueno,
                                        conv.id,
                                    )
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}

// Fila de una conversación: inicial del lugar, nombre, último mensaje, hora y los no leídos.
@Composable
private fun LazyItemScope.ConversacionItem(conv: ChatConversacion, soySeller: Boolean, onClick: () -> Unit) {
    // Falls back to "Lugar" when the place name is missing. The same value supplies the avatar
    // letter.
    val nombre = conv.lugarNombre ?: "Lugar"
    val hayNoLeidos = conv.noLeidos > 0
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(56.dp).clip(CircleShape).background(WppGreen.copy(alpha = 0.15f)), contentAlignment = Alignment.Center) {
            // The avatar shows the first character in upper case; for example, "panadería" gives
            // "P".
            Text(nombre.take(1).uppercase(), color = WppGreen, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(nombre, color = WppTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
                    overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                // The time turns green when the conversation has unread messages.
                Text(convHora(conv.ultimoMensajeAt), fontSize = 12.sp, color = if (hayNoLeidos) WppGreen else WppTextSecondary)
            }
            Spacer(Modifier.height(2.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Las conversaciones en las que respondo como dueño llevan la marca "Cliente".
                if (soySeller) {
                    Text("Cliente · ", color = WppGreen, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }
                // A missing last message shows as empty text. weight(1f) lets the text take the
                // remaining width and end in an ellipsis before the badge.
                Text(conv.ultimoTexto ?: "", color = WppTextSecondary, fontSize = 14.sp, maxLines = 1,
                    overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                // The unread badge appears only for counts above zero and prints the raw number.
                if (hayNoLeidos) {
                    Box(Modifier.padding(start = 6.dp).size(22.dp).clip(CircleShape).background(WppGreen), contentAlignment = Alignment.Center) {
                        Text("${conv.noLeidos}", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

// Hora local (hh:mm a) si el último mensaje es de hoy; si no, la fecha dd/MM. La hora llega en UTC.
private fun convHora(iso: String?): String {
    // Null or blank input returns an empty string, so the row shows no time.
    if (iso.isNullOrBlank()) return ""
    // If parsing or formatting throws, the catch returns the first 10 characters of the input,
    // which is the date part of an ISO timestamp.
    return try {
        val parser = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.getDefault())
        parser.timeZone = java.util.TimeZone.getTimeZone("UTC")
        // Only the first 19 characters are parsed, which is the date and time to the second. Any
        // fractional seconds or zone suffix after them are ignored.
        val fecha = parser.parse(iso.take(19))!!
        val dia = java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.getDefault())
        // Both dates are formatted as year, month and day in the device's default zone and
        // compared as strings, so "today" means the local calendar day.
        val hoy = dia.format(java.util.Date()) == dia.format(fecha)
        // A message from the same day shows a 12-hour time with an AM/PM marker. Otherwise the row
        // shows day and month.
        java.text.SimpleDateFormat(if (hoy) "hh:mm a" else "dd/MM", java.util.Locale.getDefault()).format(fecha)
    } catch (_: Throwable) { iso.take(10) }
}
