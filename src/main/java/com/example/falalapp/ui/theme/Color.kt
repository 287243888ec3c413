/*
 * Defines the app palette as fully opaque ARGB constants, each starting with the 0xFF alpha byte,
 * grouped by role, then adds aliases that expose existing values under the names screens read.
 */
package com.example.falalapp.ui.theme

import androidx.compose.ui.graphics.Color

// Marca
val FalalaBlue = Color(0xFF111111)
/**
 * Also serves as the default base color of pawBackground in Brand.kt.
 */
val FalalaBlueLight = Color(0xFF96E631)
val FalalaDarkBlue = Color(0xFF000000)
val PurpleMain = Color(0xFF7CC41F)
// Superficies
val BgDark = Color(0xFF111111)
val CardDark = Color(0xFF1C1C1C)
val BgLight = Color(0xFFFFFFFF)
val SurfaceW = Color(0xFFFFFFFF)
val CardBorder = Color(0xFFECECEC)
val InputBg = Color(0xFFF4F4F4)

// Texto
val TextPrimary = Color(0xFF111111)
val TextSecondary = Color(0xFF555555)
val TextHint = Color(0xFF9A9A9A)

// Funcionales
val GreenActive = Color(0xFF7CC41F)
val PurpleStat = Color(0xFF5DA310)
val AmberWarn = Color(0xFFF59E0B)
val RedDanger = Color(0xFFEF4444)

// Burbujas de chat
val BubbleUser = FalalaBlue
val BubbleBot = Color(0xFFF5F5F5)
val NequiPink = Color(0xFFDA0081)
val NequiPinkBg = Color(0xFFFDE6F2)

// Otros colores que leen las pantallas
val FalalaText = TextPrimary
val FalalaHint = TextHint
/**
 * FalalaBorder and BorderField both alias CardBorder, so editing CardBorder changes all three at
 * once.
 */
val FalalaBorder = CardBorder
val FalalaSurface = InputBg
val WhiteCard = SurfaceW
val BorderField = CardBorder
val FalalaBlueMuted = Color(0xFF3A3A3A)
val Coral = Color(0xFFFF6F61)
val CyanPrimary = Color(0xFF0891B2)
val CyanLight = Color(0xFFE0F7FA)
val GoldPale = Color(0xFFFFF6DA)
val GoldStart = Color(0xFFF7C948)
val GoldEnd = Color(0xFFD99A00)
