package com.example.falalapp.ui.theme

import androidx.compose.ui.graphics.Color

// Nombres en minúscula con los que leen las pantallas. Van en su propio archivo: en Color.kt sus
// getters chocarían en la JVM con los de los nombres en mayúscula.
val falalaBlue = FalalaBlue
val falalaBlueLight = FalalaBlueLight
val textPrimary = TextPrimary
val textSecondary = TextSecondary
val textHint = TextHint
val surfaceW = SurfaceW
val bgLight = BgLight
val cardBorder = CardBorder
val inputBg = InputBg
val greenActive = GreenActive
val amberWarn = AmberWarn
val redDanger = RedDanger
val purpleMain = PurpleMain
val falalaBorder = CardBorder
val falalaGreen = GreenActive
val falalaRed = RedDanger
val falalaOrange = AmberWarn
val falalaBlueBg = Color(0xFFEEF9DD)
val falalaOrangeBg = Color(0xFFFEF3C7)
val falalaYellowBg = Color(0xFFFEF9C3)
val baloo2 = Baloo2
