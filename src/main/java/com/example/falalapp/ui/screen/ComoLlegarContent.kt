/*
 * Renders a directions card inside a column: a header, an optional address row, an optional
 * references row and at most one maps button, picked by which location data is present. When both
 * coordinate strings are present, the button opens a geo URI at those coordinates, labelled with
 * the encoded name. Otherwise, if there is an address, it opens a geo search built from the
 * address and city. Both buttons play a tap sound, then pass the URI to the private extension,
 * which starts a view intent with the caller's Context.
 */
package com.example.falalapp.ui.screen

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.falalapp.ui.component.PhosphorIcon
import com.example.falalapp.ui.theme.FalalaBlue
import com.example.falalapp.ui.theme.FalalaBlueLight
import com.example.falalapp.ui.theme.PurpleMain
import com.example.falalapp.ui.theme.TextPrimary
import com.example.falalapp.ui.theme.TextSecondary
import com.example.falalapp.util.SoundManager

/** Opens a geo URI in the maps app; without an app for geo URIs nothing opens. */
private fun Context.abrirEnMaps(uri: Uri) {
    // Catching ActivityNotFoundException keeps the tap from crashing the app when no installed
    // activity handles the URI; the tap then does nothing visible beyond the sound.
    try { startActivity(Intent(Intent.ACTION_VIEW, uri)) } catch (_: ActivityNotFoundException) { }
}

// Content of the "Cómo llegar" card: address, references and a button that opens a maps app
@Composable
internal fun ColumnScope.ComoLlegarContent(
    direccion: String,
    referencias: String?,
    latStr: String?,
    lngStr: String?,
    nombre: String,
    context: Context,
    ciudad: String,
    zona: String?,
) {
    Column(modifier = Modifier.padding(18.dp)) {
        InfoCardHeader("\ue316", "C\u00f3mo llegar")
        Spacer(Modifier.height(14.dp))

        // A blank address hides this row and also rules out the search button further down, so
        // without coordinates the card then shows no button at all.
        if (direccion.isNotBlank()) {
            Row(verticalAlignment = Alignment.Top) {
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color(0xFFF4F4F4)),
                    contentAlignment = Alignment.Center
                ) {
                    PhosphorIcon("\ue316", color = FalalaBlue, size = 16.sp)
                }
                Spacer(Modifier.width(10.dp))
                // The weight gives this column the width left after the 36dp box and the 10dp
                // spacer, so a long address wraps instead of pushing past the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "Direcci\u00f3n",
                        color = TextSecondary,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium
                    )
                    // Address followed by the zone (if any) and the city (if not blank)
                    val fullAddress = buildString {
                        append(direccion)
                        // zona is checked only for null while ciudad is checked for blank; for
                        // example "Calle 5", zona "Centro" and ciudad "Lima" give "Calle 5,
                        // Centro, Lima", and with zona null and ciudad blank the text is just
                        // "Calle 5".
                        if (zona != null) append(", $zona")
                        if (ciudad.isNotBlank()) append(", $ciudad")
                    }
                    Text(
                        fullAddress,
                        color = TextPrimary,
                        fontSize = 14.sp,
                        lineHeight = 20.sp
                    )
                }
            }
        }

        // Only null hides the references row, so a non-null empty string still draws the icon box
        // and spacing.
        if (referencias != null) {
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.Top) {
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color(0xFFF0FDF4)),
                    contentAlignment = Alignment.Center
                ) {
                    PhosphorIcon("\ue2ce", color = Color(0xFF5DA310), size = 16.sp)
                }
                Spacer(Modifier.width(10.dp))
                Text(
                    referencias,
                    modifier = Modifier.weight(1f),
                    color = TextSecondary,
                    fontSize = 13.sp,
                    lineHeight = 19.sp
                )
            }
        }

        // Coordinates win over the address, and they go into the URI as given without numeric
        // parsing; latStr "4.6", lngStr "-74.1" and nombre "Mi Tienda" give
        // geo:4.6,-74.1?q=4.6,-74.1(Mi%20Tienda), because Uri.encode escapes the space so the
        // label stays inside the parentheses.
        if (latStr != null && lngStr != null) {
            Spacer(Modifier.height(14.dp))
            Button(
                onClick = {
                    SoundManager.tap()
                    val uri = Uri.parse(
                        "geo:" + latStr + "," + lngStr + "?q=" + latStr + "," + lngStr + "(" +
                            Uri.encode(nombre) + ")"
                    )
                    context.abrirEnMaps(uri)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = FalalaBlueLight,
                    contentColor = FalalaBlue
                )
            ) {
                Text("Abrir en Maps", fontWeight = FontWeight.SemiBold)
            }
        } else if (direccion.isNotBlank()) {
            Spacer(Modifier.height(14.dp))
            // With 0,0 as the position, the q text is what the maps app searches for. The query
            // joins direccion and ciudad with a space and leaves zona out. A blank ciudad leaves a
            // trailing space, which is encoded along with the rest.
            OutlinedButton(
                onClick = {
                    SoundManager.tap()
                    val uri = Uri.parse("geo:0,0?q=" + Uri.encode(direccion + " " + ciudad))
                    context.abrirEnMaps(uri)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                shape = RoundedCornerShape(12.dp),
                border = BorderStroke(1.5.dp, PurpleMain)
            ) {
                Text("Buscar en Maps", color = PurpleMain, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
