package com.example.falalapp.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.example.falalapp.R

val Baloo2 = FontFamily(
    Font(R.font.baloo2_medium, FontWeight.Medium),
    Font(R.font.baloo2_semibold, FontWeight.SemiBold),
    Font(R.font.baloo2_bold, FontWeight.Bold),
    Font(R.font.baloo2_extrabold, FontWeight.ExtraBold)
)

private val FalalaColors = lightColorScheme(
    primary = FalalaBlue,
    secondary = FalalaBlueLight,
    tertiary = GreenActive,
    background = BgLight,
    surface = SurfaceW,
    onPrimary = SurfaceW,
    onSecondary = TextPrimary,
    onBackground = TextPrimary,
    onSurface = TextPrimary,
    error = RedDanger
)

val LocalAppTypography = staticCompositionLocalOf { Typography() }

@Composable
fun FalalaTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = FalalaColors) {
        CompositionLocalProvider(LocalAppTypography provides MaterialTheme.typography, content = content)
    }
}
