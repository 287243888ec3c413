package com.example.falalapp.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.falalapp.UserProfile
import com.example.falalapp.model.Tarjeta
import com.example.falalapp.network.ApiClient
import com.example.falalapp.ui.theme.bgLight
import com.example.falalapp.ui.theme.falalaBlue
import com.example.falalapp.ui.theme.redDanger
import com.example.falalapp.ui.theme.textPrimary
import com.example.falalapp.ui.theme.textSecondary
import com.example.falalapp.util.SoundManager
import com.example.falalapp.util.mensajeError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** One decimal: 4.25 → "4.3". */
internal fun fmt1(v: Double): String = "%.1f".format(v)

/** Whole pesos with thousands grouping: 15000.0 → "15,000" (grouping follows the locale). */
internal fun formatPeso(v: Double): String = "%,.0f".format(v)

internal fun formatPeso(v: Float): String = formatPeso(v.toDouble())

/** "Recargar 15 mil COP". */
private const val MONTO_RECARGA = 15000

/**
 * Pauta of one card: on/off, balance and Nequi recharge, daily cap, value per contact, ROAS,
 * results, reach and the 14-day chart.
 */
@Composable
fun PautarScreen(userProfile: UserProfile, tarjetaId: String, tarjetaNombre: String, onBack: () -> Unit) {
    val token = "Bearer ${userProfile.userToken}"
    val metricas = remember { mutableStateOf<Tarjeta.Metricas?>(null) }
    val loading = remember { mutableStateOf(true) }
    val toggling = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val historial = remember { mutableStateOf<List<DiaMet>>(emptyList()) }
    val chartMetric = remember { mutableStateOf(0) }
    val showRecarga = remember { mutableStateOf(false) }
    val capInput = remember { mutableStateOf("") }
    val capError = remember { mutableStateOf("") }
    val showCapDialog = remember { mutableStateOf(false) }
    // A recharge of this card still waiting in Nequi (kept by UserProfile for an hour).
    var pagoMsgId by remember {
        mutableStateOf(userProfile.pagoPendienteMsgId?.takeIf { userProfile.pagoPendienteLugar.toString() == tarjetaId })
    }
    val recargar = { cargarMetricasPauta(token, tarjetaId, loading, metricas, error) }

    LaunchedEffect(tarjetaId) {
        recargar()
        ApiClient.get().historialMetricas(token, tarjetaId, 14).enqueue(object : Callback<List<Map<String, Any>>> {
            override fun onResponse(call: Call<List<Map<String, Any>>>, response: Response<List<Map<String, Any>>>) {
                fun num(v: Any?) = (v as? Number)?.toFloat() ?: 0f
                historial.value = response.body()?.map { DiaMet(it["fecha"].toString(), num(it["views"]), num(it["clicks"]), num(it["gasto"])) }
                    ?: emptyList()
            }
            override fun onFailure(call: Call<List<Map<String, Any>>>, t: Throwable) {}
        })
    }

    // Polls the payment's state until Nequi answers; an approved recharge reloads the balance.
    pagoMsgId?.let { msgId ->
        LaunchedEffect(msgId) {
            while (true) {
                delay(3000)
                val r = withContext(Dispatchers.IO) { runCatching { ApiClient.get().estadoPagoNequi(token, msgId).execute() }.getOrNull() }
                    ?: continue
                val estado = r.body()?.estado
                if (r.isSuccessful && estado == "pendiente") continue
                userProfile.clearPagoPendiente()
                pagoMsgId = null
                if (estado == "aprobado") recargar() else error.value = "El pago no fue aprobado en Nequi"
                break
            }
        }
    }

    Scaffold(
        topBar = {
            Row(Modifier.fillMaxWidth().statusBarsPadding().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { SoundManager.tap(); onBack() }) {
                    Icon(Icons.Default.ArrowBack, contentDescription = "Atrás", tint = textPrimary)
                }
                Column {
                    Text("Pautar", color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Text(tarjetaNombre, color = textSecondary, fontSize = 11.sp)
                }
            }
        },
        containerColor = bgLight
    ) { pad ->
        LazyColumn(
            Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            if (pagoMsgId != null) item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(18.dp), color = falalaBlue, strokeWidth = 2.dp)
                    Spacer(Modifier.width(10.dp))
                    Text("Aprueba el pago de $${formatPeso(MONTO_RECARGA.toDouble())} en tu app Nequi…", color = textSecondary, fontSize = 13.sp)
                }
            }
            error.value?.let { msg -> item { Text(msg, color = redDanger, fontSize = 13.sp) } }
            if (loading.value && metricas.value == null) item { CircularProgressIndicator(color = falalaBlue) }
            item { PautarItemContent(metricas.value, token, tarjetaId, toggling, loading, metricas, error) }
            item { with(PautarScreenItemContent(metricas.value, showRecarga)) { Content() } }
            item { PautarScreenCapItem(metricas.value, capInput, capError, showCapDialog) }
            item { PautarScreenItemMetrics(metricas.value) }
            item { PautarMetricsItem(metricas.value) }
            item { PautarAlcanceItem(metricas.value) }
            item { with(PautarChartItem(historial, chartMetric)) { Content() } }
        }
    }

    if (showRecarga.value) {
        var telefono by remember { mutableStateOf(userProfile.nequiPhone) }
        var enviando by remember { mutableStateOf(false) }
        var recargaError by remember { mutableStateOf<String?>(null) }
        AlertDialog(
            onDismissRequest = { if (!enviando) showRecarga.value = false },
            title = { Text("Recargar 15 mil COP", fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    Text("Te llegará una notificación de Nequi para aprobar el pago.", color = textSecondary, fontSize = 13.sp)
                    Spacer(Modifier.height(10.dp))
                    OutlinedTextField(
                        telefono, { telefono = it.filter(Char::isDigit).take(10) },
                        label = { Text("Celular Nequi") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
                    )
                    recargaError?.let { Text(it, color = redDanger, fontSize = 12.sp) }
                }
            },
            confirmButton = {
                Button(enabled = !enviando, onClick = {
                    enviando = true
                    recargaError = null
                    val req = Tarjeta.NequiPagoLugarRequest(tarjetaId.toIntOrNull() ?: 0, MONTO_RECARGA, telefono)
                    ApiClient.get().crearPagoNequiLugar(token, req).enqueue(object : Callback<Tarjeta.NequiPagoResponse> {
                        override fun onResponse(call: Call<Tarjeta.NequiPagoResponse>, response: Response<Tarjeta.NequiPagoResponse>) {
                            enviando = false
                            val msgId = response.body()?.messageId
                            if (msgId.isNullOrBlank()) {
                                recargaError = response.mensajeError("No se pudo iniciar el pago")
                            } else {
                                userProfile.savePagoPendiente(msgId, MONTO_RECARGA, req.lugarId)
                                userProfile.saveNequiPhone(telefono)
                                pagoMsgId = msgId
                                showRecarga.value = false
                            }
                        }
                        override fun onFailure(call: Call<Tarjeta.NequiPagoResponse>, t: Throwable) {
                            enviando = false
                            recargaError = "Sin conexión"
                        }
                    })
                }) { Text("Pagar con Nequi") }
            },
            dismissButton = { TextButton(onClick = { if (!enviando) showRecarga.value = false }) { Text("Cancelar") } }
        )
    }

    // The dialog reloads the metrics once the server has saved the value.
    if (showCapDialog.value) MontoDialog("Límite de gasto diario", "Vacío = automático", capInput, capError, showCapDialog, recargar) { v ->
        ApiClient.get().setPresupuestoDiario(token, tarjetaId, mapOf("presupuesto_diario" to v))
    }
}

/** Asks for an amount in pesos (digits only, empty = 0) and saves it with [guardar]. */
@Composable
private fun MontoDialog(
    titulo: String,
    ayuda: String,
    input: MutableState<String>,
    error: MutableState<String>,
    show: MutableState<Boolean>,
    onGuardado: () -> Unit,
    guardar: (Double) -> Call<Map<String, Any>>
) {
    var guardando by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { if (!guardando) show.value = false },
        title = { Text(titulo, fontWeight = FontWeight.Bold) },
        text = {
            Column {
                OutlinedTextField(
                    input.value, { input.value = it.filter(Char::isDigit) },
                    label = { Text("Valor en COP") }, supportingText = { Text(ayuda) }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
                if (error.value.isNotEmpty()) Text(error.value, color = redDanger, fontSize = 12.sp)
            }
        },
        confirmButton = {
            Button(enabled = !guardando, onClick = {
                guardando = true
                guardar(input.value.ifEmpty { "0" }.toDouble()).enqueue(object : Callback<Map<String, Any>> {
                    override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                        guardando = false
                        if (response.isSuccessful) { show.value = false; onGuardado() }
                        else error.value = response.mensajeError("No se pudo guardar")
                    }
                    override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                        guardando = false
                        error.value = "Sin conexión"
                    }
                })
            }) { Text("Guardar") }
        },
        dismissButton = { TextButton(onClick = { if (!guardando) show.value = false }) { Text("Cancelar") } }
    )
}
