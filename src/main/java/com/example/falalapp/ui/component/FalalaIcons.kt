/*
 * Supplies a set of line-drawn 24×24 icons addressed by string name, each stored as a list of SVG
 * path-data strings, some generated by the circle and rrect helpers. A request goes from
 * FalalaIcon to vectorFor, which parses every string of the entry with PathParser into one stroked
 * ImageVector. The result is kept in a file-level cache keyed by the requested name, so a name is
 * parsed only the first time it is asked for. Names missing from the table are drawn with the paw
 * segments instead. Two lookups let callers check a name beforehand, or turn a Phosphor font glyph
 * string into a table name through PH_TO_FALALA, with null for glyphs that map lists no entry for.
 */
package com.example.falalapp.ui.component

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Builds a full circle as two relative half-circle arcs. The path starts at the leftmost point,
 * arcs 2r to the right, then arcs 2r back. A single arc could not do this, because SVG drops an
 * arc whose end point equals its start point. For example, circle(12f, 10f, 2.6f) starts at about
 * (9.4, 10.0), goes to about (14.6, 10.0), and returns. Kotlin prints Float values with a decimal
 * part, such as "10.0", and PathParser accepts that form.
 */
private fun circle(cx: Float, cy: Float, r: Float) =
    "M${cx - r},$cy a$r,$r 0 1,0 ${2 * r},0 a$r,$r 0 1,0 ${-2 * r},0 Z"

/**
 * Produces a rounded-rectangle outline as absolute commands, drawn clockwise in screen coordinates
 * (sweep flag 1). It begins on the top edge just past the top-left corner, then runs H, arc, V,
 * arc, H, arc, V, arc, and closes. The straight runs have lengths w − 2·rx and h − 2·rx, so rx
 * must not exceed half of w or h, or the H/V steps run backwards. In mic, rrect(9f, 3f, 6f, 11f,
 * 3f) gives rx exactly w/2. Its top and bottom runs shrink to zero length, and the ends become
 * semicircles.
 */
private fun rrect(x: Float, y: Float, w: Float, h: Float, rx: Float): String {
    // x2 and y2 are the right and bottom edges. For rrect(5f, 8f, 14f, 11f, 2f) in robot they are
    // 19 and 19.
    val x2 = x + w; val y2 = y + h
    // Tracing robot's rrect(5f, 8f, 14f, 11f, 2f): M7,8 H17, arc to 19,10, V17, arc to 17,19, H7,
    // arc to 5,17, V10, arc back to 7,8, Z.
    return "M${x + rx},$y H${x2 - rx} A$rx,$rx 0 0 1 $x2,${y + rx} V${y2 - rx} A$rx,$rx 0 0 1 ${x2 - rx},$y2 H${x + rx} A$rx,$rx 0 0 1 $x,${y2 - rx} V${y + rx} A$rx,$rx 0 0 1 ${x + rx},$y Z"
}

// Каждая иконка — набор path-сегментов, рисуемых одноцветной обводкой.
private val ICONS: Map<String, List<String>> = mapOf(
    "pin" to listOf("M12 21s-7-5.4-7-11a7 7 0 0 1 14 0c0 5.6-7 11-7 11Z", circle(12f, 10f, 2.6f)),
    "search" to listOf(circle(11f, 11f, 7f), "m20 20-3.8-3.8"),
    "star" to listOf("m12 3 2.8 5.7 6.2.9-4.5 4.4 1 6.2-5.5-2.9L6.5 20l1-6.2L3 9.6l6.2-.9L12 3Z"),
    "baby" to listOf(circle(12f, 8f, 4f), "M5 21c0-3.9 3.1-7 7-7s7 3.1 7 7"),
    "heart" to listOf("M12 20.5S4 15.2 4 9.7A4.6 4.6 0 0 1 12 6.6a4.6 4.6 0 0 1 8 3.1c0 5.5-8 10.8-8 10.8Z"),
    "paw" to listOf(circle(7.5f, 8.5f, 1.9f), circle(12f, 6.5f, 1.9f), circle(16.5f, 8.5f, 1.9f), "M12 11.5c-2.8 0-5 2.2-5 4.6 0 1.6 1.2 2.4 2.5 2.4 1 0 1.7-.5 2.5-.5s1.5.5 2.5.5c1.3 0 2.5-.8 2.5-2.4 0-2.4-2.2-4.6-5-4.6Z"),
    "send" to listOf("M22 2 11 13", "M22 2 15 22l-4-9-9-4 20-7Z"),
    "mute" to listOf("M11 5 6 9H2v6h4l5 4V5Z", "m23 9-6 6", "m17 9 6 6"),
    "sound" to listOf("M11 5 6 9H2v6h4l5 4V5Z", "M15.5 8.5a5 5 0 0 1 0 7", "M18.5 5.5a9 9 0 0 1 0 13"),
    "handshake" to listOf("m11 17 2 2a2 2 0 1 0 3-3", "m14 14 2.5 2.5a2 2 0 1 0 3-3l-4.7-4.7a2.4 2.4 0 0 0-3.4 0L10 10.2a2 2 0 1 1-3-3l3.8-3.7a4.9 4.9 0 0 1 7 0l3 3", "m2 6 6 6", "m5 15 3 3a2 2 0 1 0 3-3"),
    "chat" to listOf("M21 12a8.5 8.5 0 0 1-8.5 8.5c-1.5 0-2.9-.4-4.1-1L3 21l1.5-5.4a8.5 8.5 0 1 1 16.5-3.6Z"),
    "store" to listOf("M4 9 5.5 4h13L20 9", "M4 9h16v11H4V9Z", "M9 20v-6h6v6"),
    "party" to listOf("M5.5 12.5 3 21l8.5-2.5", "M5.5 12.5 11.5 18.5", "M13 5.5 13.7 3", "m18 8 2.5-1", "M16 12.5c2-1 4.5-1 6 0", "M11 8c0-2 .8-4 2.5-5"),
    "check" to listOf("m4 12.5 5 5L20 6.5"),
    "ball" to listOf(circle(12f, 12f, 9f), "M12 3v3.5M12 21v-3.5M3.5 9.5 7 11M20.5 9.5 17 11M6 19l2.3-2.7M18 19l-2.3-2.7", "m12 6.5 3.3 2.4-1.3 3.9h-4l-1.3-3.9L12 6.5Z"),
    "swim" to listOf("M2 17c1.5 1.2 3 1.2 4.5 0s3-1.2 4.5 0 3 1.2 4.5 0 3-1.2 4.5 0", "m6 12 5-4 4 3", circle(17.5f, 6.5f, 1.8f)),
    "art" to listOf("M12 3a9 9 0 0 0 0 18c1.4 0 2-.9 2-1.8 0-.8-.5-1.1-.5-1.9 0-1 .8-1.8 1.9-1.8H17a5 5 0 0 0 5-5c0-4.2-4.5-7.5-10-7.5Z", circle(7.5f, 11f, 1f), circle(11f, 7.5f, 1f), circle(15.5f, 8.5f, 1f)),
    "music" to listOf(circle(6.5f, 17.5f, 2.8f), circle(17.5f, 15.5f, 2.8f), "M9.3 17.5V6.5L20.3 4v11.5"),
    "ballet" to listOf(circle(12f, 5f, 2.2f), "M12 7.5v6", "m12 13.5-4 7", "m12 13.5 4 7", "M7 9.5c3 2 7 2 10 0"),
    "martial" to listOf("M7 21V10L4 4h5l3 5 3-5h5l-3 6v11", "M7 14h10"),
    "climb" to listOf("M14 4.5 19.5 10 17 21l-5-3-5 3L4.5 10 10 4.5", circle(12f, 9f, 2f)),
    "horse" to listOf("M4 20c0-6 3-10 8-11l6-5 2 4-4 3c2 1 4 4 4 9", "M8 20v-4M16 20v-4"),
    "theater" to listOf("M4 4h10v7a5 5 0 0 1-10 0V4Z", "M10 9v6a5 5 0 0 0 10 0V9h-6", "M6.5 7.5h1M10.5 7.5h1"),
    "robot" to listOf(rrect(5f, 8f, 14f, 11f, 2f), "M12 8V4M9 4h6", circle(9.5f, 13f, 1f), circle(14.5f, 13f, 1f), "M9.5 16.5h5"),
    "book" to listOf("M4 19.5A2.5 2.5 0 0 1 6.5 17H20V3H6.5A2.5 2.5 0 0 0 4 5.5v14Z", "M4 19.5A2.5 2.5 0 0 0 6.5 22H20v-5"),
    "icecream" to listOf("M7 11h10l-5 10-5-10Z", "M7 11a5 5 0 1 1 10 0"),
    "cake" to listOf("M4 20h16v-7a2 2 0 0 0-2-2H6a2 2 0 0 0-2 2v7Z", "M4 16c1.5 1.2 3 1.2 4.5 0s3-1.2 4.5 0 3 1.2 4.5 0 2 .6 2.5 1", "M12 11V8", "M12 5.5a1.2 1.2 0 0 0 1.2-1.2C13.2 3.3 12 2 12 2s-1.2 1.3-1.2 2.3A1.2 1.2 0 0 0 12 5.5Z"),
    "brain" to listOf("M9.5 3A3.5 3.5 0 0 0 6 6.5c-1.8.5-3 2-3 4a4 4 0 0 0 2 3.5A3.8 3.8 0 0 0 9 21c1.4 0 2.6-.7 3-1.5V4.8C11.6 3.7 10.6 3 9.5 3Z", "M14.5 3A3.5 3.5 0 0 1 18 6.5c1.8.5 3 2 3 4a4 4 0 0 1-2 3.5A3.8 3.8 0 0 1 15 21c-1.4 0-2.6-.7-3-1.5V4.8c.4-1.1 1.4-1.8 2.5-1.8Z"),
    "tree" to listOf("M12 3 6 11h3l-4 6h6v4h2v-4h6l-4-6h3L12 3Z"),
    // actions / nav / integrations
    "menu" to listOf("M4 7h16M4 12h16M4 17h16"),
    "whatsapp" to listOf(
        "M12 3a9 9 0 0 0-7.8 13.5L3 21l4.7-1.2A9 9 0 1 0 12 3Z",
        "M8.8 8.9c.3-.7.7-.7 1-.7l.8.1c.2.1.4.5.5.8l.4 1c0 .2 0 .4-.2.6l-.5.7c.3.7 1.4 2 2.6 2.5l.7-.6c.2-.2.4-.2.6-.1l1.6.7c.3.1.5.3.5.5 0 .8-.7 1.6-1.5 1.7-1 .1-2.5-.4-4.2-1.9-1.6-1.5-2.4-3.3-2.3-4.3Z"
    ),
    "play" to listOf("M8 5.5v13l11-6.5-11-6.5Z"),
    "playcircle" to listOf(circle(12f, 12f, 9f), "m10 9 5 3-5 3V9Z"),
    "arrowleft" to listOf("M19 12H5", "m12 19-7-7 7-7"),
    "arrowright" to listOf("M5 12h14", "m12 5 7 7-7 7"),
    "caretright" to listOf("m9 6 6 6-6 6"),
    "caretleft" to listOf("m15 6-6 6 6 6"),
    "caretdown" to listOf("m6 9 6 6 6-6"),
    "caretup" to listOf("m6 15 6-6 6 6"),
    "x" to listOf("M18 6 6 18", "M6 6l12 12"),
    "plus" to listOf("M12 5v14", "M5 12h14"),
    "minus" to listOf("M5 12h14"),
    "checkcircle" to listOf(circle(12f, 12f, 9f), "m8.5 12 2.5 2.5 4.5-5"),
    // account / time / safety / money / comms
    "user" to listOf(circle(12f, 8f, 4f), "M4 21v-1a7 7 0 0 1 14 0v1"),
    "users" to listOf("M16 21v-2a4 4 0 0 0-4-4H6a4 4 0 0 0-4 4v2", circle(9f, 7f, 4f), "M22 21v-2a4 4 0 0 0-3-3.87", "M16 3.3a4 4 0 0 1 0 7.4"),
    "clock" to listOf(circle(12f, 12f, 9f), "M12 7.5V12l3.2 2"),
    "shield" to listOf("M12 3 5 6v5c0 4 3 7 7 8 4-1 7-4 7-8V6l-7-3Z", "m9 12 2 2 4-4.5"),
    "lock" to listOf("M7 11V7.5a5 5 0 0 1 10 0V11", rrect(4.5f, 11f, 15f, 9.5f, 2.2f), "M12 15v2.5"),
    "ticket" to listOf("M4 8a2 2 0 0 1 2-2h12a2 2 0 0 1 2 2 2 2 0 0 0 0 4 2 2 0 0 1-2 2H6a2 2 0 0 1-2-2 2 2 0 0 0 0-4Z", "M13 6.5v1M13 11v1M13 15.5v1"),
    "info" to listOf(circle(12f, 12f, 9f), "M12 11v5", "M12 7.6h.01"),
    "warning" to listOf(circle(12f, 12f, 9f), "M12 7.5V13", "M12 16.4h.01"),
    "question" to listOf(circle(12f, 12f, 9f), "M9.6 9.2a2.5 2.5 0 1 1 3.6 2.3c-.9.4-1.2 1-1.2 1.8v.4", "M12 16.4h.01"),
    "dollar" to listOf("M12 3v18", "M16.5 7c-.3-1.7-2-2.7-4.5-2.7S7.5 5.5 7.5 7.7 9.5 11 12 11s4.5 1.1 4.5 3.3-2 3-4.5 3-4.2-1-4.5-2.7"),
    "card" to listOf(rrect(3f, 5f, 18f, 14f, 2.5f), "M3 10h18", "M7 15h4"),
    "tag" to listOf("M4 4h7l9 9-7 7-9-9V4Z", circle(8f, 8f, 1.4f)),
    "trash" to listOf("M4 7h16", "M9.5 7V5.2a1.2 1.2 0 0 1 1.2-1.2h2.6a1.2 1.2 0 0 1 1.2 1.2V7", "M6 7l1 12.3a1.4 1.4 0 0 0 1.4 1.3h7.2a1.4 1.4 0 0 0 1.4-1.3L18 7", "M10.5 11v5M13.5 11v5"),
    "pencil" to listOf("m4 20 1-4L16 5a2.1 2.1 0 0 1 3 3L8 19l-4 1Z", "m13.5 7.5 3 3"),
    "phone" to listOf("M6.5 4h3l1.5 4-2 1.5a11 11 0 0 0 5 5l1.5-2 4 1.5v3a2 2 0 0 1-2.1 2A16 16 0 0 1 4.5 6.1 2 2 0 0 1 6.5 4Z"),
    "envelope" to listOf(rrect(3f, 5f, 18f, 14f, 2.2f), "m4 7.5 8 5.5 8-5.5"),
    // media / calendar / misc
    "globe" to listOf(circle(12f, 12f, 9f), "M3 12h18", "M12 3c2.6 2.6 2.6 15.4 0 18", "M12 3c-2.6 2.6-2.6 15.4 0 18"),
    "filetext" to listOf("M14 3H7a2 2 0 0 0-2 2v14a2 2 0 0 0 2 2h10a2 2 0 0 0 2-2V8l-5-5Z", "M14 3v5h5", "M9 13h6M9 17h4"),
    "image" to listOf(rrect(3f, 4f, 18f, 16f, 2.5f), circle(8.5f, 9f, 1.5f), "m4 18 5-5 4 4 3-3 4 4"),
    "video" to listOf("M4 7a2 2 0 0 1 2-2h7a2 2 0 0 1 2 2v10a2 2 0 0 1-2 2H6a2 2 0 0 1-2-2Z", "m17 9.5 4-2.5v10l-4-2.5"),
    "calendar" to listOf(rrect(4f, 5f, 16f, 16f, 2.5f), "M4 10h16", "M8 3v4M16 3v4"),
    "calendarcheck" to listOf(rrect(4f, 5f, 16f, 16f, 2.5f), "M4 10h16", "M8 3v4M16 3v4", "m9 15 2 2 4-4"),
    "grid" to listOf(rrect(4f, 4f, 7f, 7f, 1.6f), rrect(13f, 4f, 7f, 7f, 1.6f), rrect(4f, 13f, 7f, 7f, 1.6f), rrect(13f, 13f, 7f, 7f, 1.6f)),
    "gear" to listOf(circle(12f, 12f, 3.2f), "M12 2v2.5M12 19.5V22M4.2 4.2l1.8 1.8M18 18l1.8 1.8M2 12h2.5M19.5 12H22M4.2 19.8 6 18M18 6l1.8-1.8"),
    "bell" to listOf("M18 8.5a6 6 0 0 0-12 0c0 6-3 7.5-3 7.5h18s-3-1.5-3-7.5Z", "M13.8 20a2 2 0 0 1-3.6 0"),
    "sparkle" to listOf("M12 3l1.9 5.4L19 10l-5.1 1.6L12 17l-1.9-5.4L5 10l5.1-1.6L12 3Z", "M18.5 14.5l.7 2 2 .7-2 .7-.7 2-.7-2-2-.7 2-.7.7-2Z"),
    "lightning" to listOf("M13 3 4.5 13.5H10l-1 7.5 8.5-11H12l1-7Z"),
    "trendup" to listOf("m3 17 6-6 4 4 8-8", "M17 7h4v4"),
    "share" to listOf(circle(18f, 5f, 3f), circle(6f, 12f, 3f), circle(18f, 19f, 3f), "m8.6 13.5 6.8 4M15.4 6.5l-6.8 4"),
    "gift" to listOf("M20 12v8a1 1 0 0 1-1 1H5a1 1 0 0 1-1-1v-8", rrect(3f, 8f, 18f, 4f, 1f), "M12 8v13", "M12 8S9.5 3 7 4.5 12 8 12 8Z", "M12 8s2.5-5 5-3.5S12 8 12 8Z"),
    "house" to listOf("m3 11 9-7 9 7", "M5 10v10h14V10", "M10 20v-6h4v6"),
    "bookmark" to listOf("M6 4h12v16l-6-4-6 4V4Z"),
    "wifi" to listOf("M2 9c6-5 14-5 20 0", "M5 12.5c4-3.4 10-3.4 14 0", "M8.5 16c2-1.6 5-1.6 7 0", "M12 19h.01"),
    "wrench" to listOf("M14.5 5.5a4 4 0 0 0-5 5L4 16l4 4 5.5-5.5a4 4 0 0 0 5-5l-2.6 2.6-2-2 2.6-2.6Z"),
    "arrows" to listOf("m17 7 4 4-4 4", "M21 11H9", "m7 17-4-4 4-4", "M3 13h12"),
    "arrowout" to listOf("M15 3h6v6", "M10 14 21 3", "M18 13v6a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2V8a2 2 0 0 1 2-2h6"),
    "grad" to listOf("M3 9 12 5l9 4-9 4-9-4Z", "M7 11v4c0 1 2.5 2.5 5 2.5s5-1.5 5-2.5v-4", "M21 9v5"),
    "run" to listOf(circle(15f, 5f, 2f), "m5 20 3-4 3.5 2 1-4.5-3.5-3 4-1 2 2.5h3", "M8.5 12 6 9"),
    "timer" to listOf(circle(12f, 13f, 8f), "M12 13V9", "M9 3h6", "m18 6 1.5-1.5"),
    "refresh" to listOf("M21 12a9 9 0 1 1-2.6-6.4", "M21 4.5V9h-4.5"),
    "bank" to listOf("M3 10 12 4l9 6", "M5 10v8M9.5 10v8M14.5 10v8M19 10v8", "M3 20.5h18"),
    "buildings" to listOf("M5 21V5a1 1 0 0 1 1-1h5a1 1 0 0 1 1 1v16", "M12 9h6a1 1 0 0 1 1 1v11", "M8 8h1.5M8 12h1.5M8 16h1.5M15 13h1M15 17h1", "M3 21h18"),
    "calendarx" to listOf(rrect(4f, 5f, 16f, 16f, 2.5f), "M4 10h16", "M8 3v4M16 3v4", "m10 14 4 4M14 14l-4 4"),
    "camera" to listOf("M5 8.5a2 2 0 0 1 2-2h1l1.2-2h5.6L16 6.5h1a2 2 0 0 1 2 2v8a2 2 0 0 1-2 2H6a2 2 0 0 1-2-2Z", circle(12f, 12.5f, 3.3f)),
    "cameraplus" to listOf("M5 8.5a2 2 0 0 1 2-2h1l1.2-2h5.6L16 6.5h1a2 2 0 0 1 2 2v8a2 2 0 0 1-2 2H6a2 2 0 0 1-2-2Z", "M12 10v5", "M9.5 12.5h5"),
    "chartbar" to listOf("M3 21h18", "M6 21v-5", "M11 21V9", "M16 21v-8"),
    "chartline" to listOf("M4 4v16h16", "m7 14 3.5-3.5 3 2 4.5-5"),
    "circle" to listOf(circle(12f, 12f, 8.5f)),
    "coins" to listOf(circle(9f, 8.5f, 4.8f), "M13.5 5.2a4.8 4.8 0 0 1 0 8.6", "M7 8.5h4M9 6.5v4"),
    "compass" to listOf(circle(12f, 12f, 9f), "m15.5 8.5-2 5-5 2 2-5 5-2Z"),
    "mobile" to listOf(rrect(7f, 3f, 10f, 18f, 2.5f), "M11 18h2"),
    "devices" to listOf(rrect(2f, 5f, 13f, 10f, 1.5f), "M2 18h13", rrect(16f, 9f, 6f, 10f, 1.5f)),
    "dots" to listOf("M12 6h.01", "M12 12h.01", "M12 18h.01"),
    "eye" to listOf("M2 12s3.5-7 10-7 10 7 10 7-3.5 7-10 7-10-7-10-7Z", circle(12f, 12f, 3f)),
    "facebook" to listOf(circle(12f, 12f, 9f), "M13.5 8.5V7.3a1 1 0 0 1 1-1h1.3V3.7H14a3.3 3.3 0 0 0-3.3 3.3v1.5H8.5V11h2.2v9.8"),
    "save" to listOf("M5 5a1 1 0 0 1 1-1h11l3 3v12a1 1 0 0 1-1 1H6a1 1 0 0 1-1-1Z", "M8 4v5h7V4", "M8 20v-5h8v5"),
    "lotus" to listOf("M12 20c-2.4 0-4.5-2.5-4.5-5.5S9.6 8 12 8s4.5 3.5 4.5 6.5S14.4 20 12 20Z", "M12 20c-3 0-6-2-7.5-5 2-.5 3.8 0 5 1", "M12 20c3 0 6-2 7.5-5-2-.5-3.8 0-5 1"),
    "forkknife" to listOf("M6 3v6a2 2 0 0 0 4 0V3", "M8 9v12", "M15 3c-1.4 0-2.3 2-2.3 4.6s.9 3.9 2.3 3.9V21"),
    "gamepad" to listOf("M6.5 8h11a3.5 3.5 0 0 1 3.4 4.3l-1 4.4a2.4 2.4 0 0 1-4.3 1L13.5 16h-3l-2.1 1.7a2.4 2.4 0 0 1-4.3-1l-1-4.4A3.5 3.5 0 0 1 6.5 8Z", "M7.5 11.5v3M6 13h3", circle(15.5f, 12f, 0.8f), circle(17.5f, 14f, 0.8f)),
    "handtap" to listOf("M9 11.5V6a1.5 1.5 0 0 1 3 0v4.5", "M12 9a1.5 1.5 0 0 1 3 0v2", "M15 10a1.5 1.5 0 0 1 3 0v5a5 5 0 0 1-5 5h-1a5 5 0 0 1-3.7-1.6L5 15.5a1.6 1.6 0 0 1 2.3-2.3L9 15"),
    "headset" to listOf("M4 14v-2a8 8 0 0 1 16 0v2", rrect(3f, 13.5f, 3.5f, 6f, 1.5f), rrect(17.5f, 13.5f, 3.5f, 6f, 1.5f), "M20 19.5a3.5 3.5 0 0 1-3.5 3H13"),
    "instagram" to listOf(rrect(3.5f, 3.5f, 17f, 17f, 5f), circle(12f, 12f, 4f), "M17 6.8h.01"),
    "lifebuoy" to listOf(circle(12f, 12f, 9f), circle(12f, 12f, 3.6f), "m5.6 5.6 3.8 3.8M14.6 14.6l3.8 3.8M18.4 5.6l-3.8 3.8M9.4 14.6l-3.8 3.8"),
    "list" to listOf("M8.5 6h12.5M8.5 12h12.5M8.5 18h12.5", "M3.5 6h.01M3.5 12h.01M3.5 18h.01"),
    "maptri" to listOf("m9 4 6 2 6-2v14l-6 2-6-2-6 2V6l6-2Z", "M9 4v14M15 6v14"),
    "mask" to listOf("M4 6s2.5 1.5 8 1.5S20 6 20 6v5a8 8 0 0 1-16 0V6Z", "M9 10h.01M15 10h.01", "M9.5 13.5c1.2 1 3.8 1 5 0"),
    "megaphone" to listOf("M4 11v3l13 4V7L4 11Z", "M17 8.5a3 3 0 0 1 0 7", "M7 15.5a3 3 0 0 0 5.5 1.5"),
    "mic" to listOf(rrect(9f, 3f, 6f, 11f, 3f), "M6 11a6 6 0 0 0 12 0", "M12 17v4", "M9 21h6"),
    "pausecircle" to listOf(circle(12f, 12f, 9f), "M10 9.5v5M14 9.5v5"),
    "seal" to listOf("m12 2.5 2.3 1.7 2.8-.2 1 2.7 2.5 1.4-.8 2.7 1.5 2.4-1.5 2.4.8 2.7-2.5 1.4-1 2.7-2.8-.2L12 21.5l-2.3-1.7-2.8.2-1-2.7L3.4 16l.8-2.7-1.5-2.4 1.5-2.4-.8-2.7 2.5-1.4 1-2.7 2.8.2L12 2.5Z", "m9 12 2 2 4-4"),
    "signout" to listOf("M9 21H6a2 2 0 0 1-2-2V5a2 2 0 0 1 2-2h3", "m16 16 4-4-4-4", "M20 12H9"),
    "stop" to listOf(rrect(6f, 6f, 12f, 12f, 2f)),
    "thumbsup" to listOf("M7 10.5V20H4.5a.5.5 0 0 1-.5-.5v-8.5a.5.5 0 0 1 .5-.5H7Z", "M7 10.5 11 3.5a2 2 0 0 1 3 1.8l-1 4.2h5a2 2 0 0 1 2 2.4l-1.2 6a2 2 0 0 1-2 1.6H7"),
    "trophy" to listOf("M7 4h10v5a5 5 0 0 1-10 0V4Z", "M7 6.5H4.5V8a3 3 0 0 0 2.7 3", "M17 6.5h2.5V8a3 3 0 0 1-2.7 3", "M12 14v4", "M9 21h6", "M10 18h4"),
    "wallet" to listOf(rrect(3f, 6f, 18f, 14f, 2.5f), "M3 10.5h18", "M17.5 14.5h.5"),
)

/**
 * Holds built vectors for the life of the process, with no removal anywhere in this file. The key
 * is the name passed in, not the resolved one. So an unknown name stores its own entry, built from
 * the paw segments, under that unknown name.
 */
private val cache = HashMap<String, ImageVector>()

/**
 * getOrPut runs the builder only when the name has no entry yet. Later calls with the same name
 * return the same ImageVector instance, so FalalaIcon calls in different places share one parsed
 * vector.
 */
private fun vectorFor(name: String): ImageVector = cache.getOrPut(name) {
    // This is the fallback for names not in ICONS. getValue throws if the key is absent, and the
    // paw entry is what keeps that from happening.
    val segments = ICONS[name] ?: ICONS.getValue("paw")
    // The 24f viewport matches the coordinate grid the path strings are written in, where centres
    // like (12, 12) sit mid-icon. The 24dp defaults only apply when nothing sizes the icon, since
    // FalalaIcon always sets a size.
    ImageVector.Builder(
        name = "falala_$name",
        defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f,
    ).apply {
        // Each segment becomes its own path with a stroke and no fill, so closed shapes such as
        // circles stay hollow. The stroke width is in viewport units and scales with the drawn
        // size: 1.8 units is 1.8dp at 24dp and 3.6dp at 48dp. With round caps, a tiny segment like
        // "M12 7.6h.01" in info or dots renders as a round dot about 1.8 units across. Because of
        // this, dots are written as near-zero-length lines.
        segments.forEach { d ->
            addPath(
                pathData = PathParser().parsePathString(d).toNodes(),
                stroke = SolidColor(Color.Black),   // цвет задаёт Icon tint
                strokeLineWidth = 1.8f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
    }.build()
}

/** Есть ли иконка с именем [name]. */
fun hasFalalaIcon(name: String): Boolean = name in ICONS

/** Имя иконки для Phosphor-глифа или null, если соответствия нет. */
fun falalaForPh(glyph: String): String? = PH_TO_FALALA[glyph]

/** Иконка по имени [name]; неизвестное имя рисуется как "paw". */
@Composable
fun FalalaIcon(
    name: String,
    modifier: Modifier = Modifier,
    tint: Color = Color.Unspecified,
    size: Dp = 24.dp,
    contentDescription: String? = null,
) {
    // remember is keyed only on name, so a change of tint, size or modifier reuses the vector. A
    // change of name looks it up again. That lookup goes through the shared cache, so it parses
    // only if no composable has asked for that name before.
    val vector = remember(name) { vectorFor(name) }
    // The size modifier fixes the icon to the given Dp and scales the vector to it. The tint
    // default here is Color.Unspecified, and with an unspecified tint Icon applies no colour
    // filter, so the black stroke shows. Passing a colour replaces the black with it. A null
    // contentDescription leaves the icon without an accessibility label.
    Icon(
        imageVector = vector,
        contentDescription = contentDescription,
        modifier = modifier.size(size),
        tint = tint,
    )
}

/**
 * Карта Phosphor-глифов (символы иконочного шрифта) → имя иконки в [ICONS].
 */
private val PH_TO_FALALA: Map<String, String> = mapOf(
    "\ue316" to "pin", "\ue30c" to "search", "\ue2a8" to "heart", "\ue44e" to "star",
    "\ue398" to "send", "\ue400" to "send", "\ue4ee" to "whatsapp", "\ue582" to "handshake",
    "\ue470" to "store", "\ue168" to "chat", "\ue17c" to "chat", "\ue17e" to "chat",
    "\ue170" to "chat", "\ue16c" to "chat",
    "\ue3d0" to "play", "\ue3d2" to "playcircle", "\ue058" to "arrowleft",
    "\ue13a" to "caretright", "\ue124" to "caretdown", "\ue126" to "caretup",
    "\ue4f6" to "x", "\ue3d8" to "plus", "\ue3d6" to "plus", "\ue334" to "minus",
    "\ue182" to "check", "\ue184" to "checkcircle",
    "\ue4c2" to "user", "\ue4d6" to "users", "\ue68e" to "users",
    "\ue1a4" to "clock", "\ue492" to "timer",
    "\ue40c" to "shield", "\ue2fa" to "lock", "\ue490" to "ticket",
    "\ue2ce" to "info", "\ue4e2" to "warning", "\ue3e2" to "question",
    "\ue550" to "dollar", "\ue1d2" to "card", "\ue120" to "card",
    "\ue478" to "tag", "\ue4a6" to "trash", "\ue3b4" to "pencil",
    "\ue3b8" to "phone", "\ue3c2" to "phone",
    "\ue232" to "envelope", "\ue280" to "globe", "\ue23a" to "filetext",
    "\ue2cc" to "image", "\ue836" to "image", "\ue4da" to "video",
    "\ue10a" to "calendar", "\ue712" to "calendarcheck",
    "\ue464" to "grid", "\ue268" to "gear", "\ue6a2" to "sparkle", "\ue2de" to "lightning",
    "\ue4ae" to "trendup", "\ue406" to "share", "\ue276" to "gift", "\ue2c2" to "house",
    "\ue0d6" to "bookmark", "\ue4ea" to "wifi", "\ue5d4" to "wrench", "\ue0a0" to "arrows",
    "\ue5de" to "arrowout", "\ue62c" to "grad", "\ue730" to "run",
    "\ue774" to "baby", "\ue0ce" to "bell", "\ue094" to "refresh",
    "\ue0b4" to "bank", "\ue102" to "buildings",
    "\ue10c" to "calendarx", "\ue10e" to "camera", "\uec58" to "cameraplus",
    "\ue150" to "chartbar", "\ue154" to "chartline", "\ue18a" to "circle",
    "\ue78e" to "coins", "\ue1c2" to "compass", "\ue1e0" to "mobile",
    "\ueba4" to "devices", "\ue208" to "dots", "\ue220" to "eye",
    "\ue24e" to "facebook", "\ue248" to "save", "\ue6cc" to "lotus",
    "\ue262" to "forkknife", "\ue26e" to "gamepad", "\ue296" to "grid",
    "\uec90" to "handtap", "\ue584" to "headset", "\ue2d6" to "instagram",
    "\ue63a" to "lifebuoy", "\ue2f6" to "list", "\ue31a" to "maptri",
    "\ue9f4" to "mask", "\ue324" to "megaphone", "\ue326" to "mic",
    "\ue3a0" to "pausecircle", "\ue606" to "seal", "\ue40a" to "shield",
    "\ue410" to "signout", "\ue716" to "ball", "\ue46c" to "stop",
    "\ue48e" to "thumbsup", "\ue67e" to "trophy", "\ue68a" to "wallet",
)
