package com.example.falalapp.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.falalapp.ui.component.PhosphorIcon
import com.example.falalapp.ui.component.bounceClick
import com.example.falalapp.ui.theme.FalalaBlueLight
import com.example.falalapp.ui.theme.PurpleMain
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

private val gson = Gson()
/**
 * The TypeToken keeps the generic map type, which erasure would otherwise lose.
 */
private val mapType = object : TypeToken<Map<String, Any>>() {}.type
/**
 * Malformed JSON and a null parse result both become an empty map, so callers never see an
 * exception or null.
 */
private fun jsonToMap(json: String): Map<String, Any> =
    runCatching { gson.fromJson<Map<String, Any>>(json, mapType) }.getOrNull() ?: emptyMap()

@Composable
private fun DetailCtaRound(icon: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier.size(52.dp).clip(RoundedCornerShape(14.dp))
            .background(FalalaBlueLight.copy(alpha = 0.18f)).bounceClick(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        PhosphorIcon(icon, color = PurpleMain, fontSize = 19.sp)
    }
}

/**
 * Integer division truncates, so 1500 gives "1K" and 1999 gives "1K". Values under 1000, including
 * negatives, print as plain digits.
 */
private fun formatPrice(p: Long): String = if (p >= 1000) "${p / 1000}K" else p.toString()
