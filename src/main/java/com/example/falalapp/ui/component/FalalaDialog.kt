package com.example.falalapp.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.falalapp.ui.theme.Baloo2
import com.example.falalapp.ui.theme.FalalaBlue
import com.example.falalapp.ui.theme.FalalaBlueLight
import com.example.falalapp.ui.theme.SurfaceW
import com.example.falalapp.ui.theme.TextPrimary
import com.example.falalapp.ui.theme.TextSecondary
import com.example.falalapp.util.SoundManager

/**
 * Diálogo central del sistema de diálogos de Falalá.
 *
 * Estructura: badge circular con icono → título → cuerpo y contenido
 * personalizado opcionales → botón de confirmación y, si hay texto,
 * botón de cancelación.
 *
 * @param icono        Glifo o emoji del badge central.
 * @param iconoFondo   Color de fondo del badge. Default: [FalalaBlueLight].
 * @param iconoTint    Color del glifo. Default: [FalalaBlue].
 * @param confirmTexto Etiqueta del botón principal.
 * @param confirmFondo Color de fondo del botón principal. Default: [FalalaBlueLight].
 * @param confirmColor Color de texto del botón principal. Default: [FalalaBlue].
 * @param onConfirm    Acción al pulsar el botón principal.
 * @param dismissTexto Etiqueta del botón secundario. Por defecto "Cancelar".
 *   Se pasa `null` para un diálogo con un solo botón.
 * @param contenido    Composable opcional que se renderiza por debajo del cuerpo.
 */
@Composable
fun FalalaDialog(
    onDismiss: () -> Unit,
    icono: String,
    titulo: String,
    cuerpo: String? = null,
    iconoFondo: Color = FalalaBlueLight,
    iconoTint: Color = FalalaBlue,
    confirmTexto: String,
    confirmFondo: Color = FalalaBlueLight,
    confirmColor: Color = FalalaBlue,
    onConfirm: () -> Unit,
    dismissTexto: String? = "Cancelar",
    contenido: (@Composable () -> Unit)? = null,
) {
    val shape = RoundedCornerShape(24.dp)

    // Back press or tapping outside calls onDismiss directly, with no tap sound; only the two
    // buttons play SoundManager.tap(). No path hides the dialog by itself, so the caller must stop
    // showing it from onConfirm or onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        shape            = shape,
        containerColor   = SurfaceW,
        icon = {
            // Badge circular con el icono
            IconBadge(
                emoji     = icono,
                size      = 50.dp,
                fontSize  = 24.sp,
                textSize  = 16.dp,
                bw        = 3.5.dp,
                pedestalColor = iconoFondo,
                iconColor     = iconoTint,
            )
        },
        title = {
            Text(
                text       = titulo,
                color      = TextPrimary,
                fontSize   = 19.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = Baloo2,
                textAlign  = TextAlign.Center,
                modifier   = Modifier.fillMaxWidth(),
            )
        },
        text = {
            Column(
                verticalArrangement   = Arrangement.Top,
                horizontalAlignment   = Alignment.CenterHorizontally,
                modifier              = Modifier,
            ) {
                // A null body adds nothing, but an empty string still adds an empty Text to the
                // column.
                if (cuerpo != null) {
                    Text(
                        text      = cuerpo,
                        color     = TextSecondary,
                        fontSize  = 13.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 19.sp,
                    )
                }
                // Custom content goes below the body in the same centered column. It stands alone
                // when cuerpo is null.
                contenido?.invoke()
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    SoundManager.tap()
                    onConfirm()
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                shape  = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = confirmFondo,
                    contentColor   = confirmColor,
                ),
            ) {
                Text(confirmTexto)
            }
        },
        dismissButton = if (dismissTexto != null) ({
            // Only built when dismissTexto is non-null. A null label passes null as dismissButton,
            // so the dialog shows the confirm button alone. The tap sound plays before onDismiss
            // runs.
            TextButton(onClick = {
                SoundManager.tap()
                onDismiss()
            }) {
                // dismissTexto is smart-cast to String here because parameters are read-only and
                // the null check guards this lambda.
                Text(dismissTexto)
            }
        }) else null
    )
}
