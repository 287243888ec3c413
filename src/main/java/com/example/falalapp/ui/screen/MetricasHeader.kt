/*
 * Draws the header of the advertising metrics screen: a back arrow button, then a bold title above
 * a smaller subtitle, aligned left. The caller supplies onBack, so navigation is handled outside
 * this composable.
 */
package com.example.falalapp.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.falalapp.ui.theme.TextPrimary
import com.example.falalapp.ui.theme.TextSecondary
import com.example.falalapp.util.SoundManager

@Composable
fun MetricasHeader(onBack: () -> Unit) {
    // statusBarsPadding keeps the row below the system status bar when content is drawn edge to
    // edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The tap sound plays before onBack is invoked.
        IconButton(onClick = { SoundManager.tap(); onBack() }) {
            Icon(
                imageVector = Icons.Default.ArrowBack,
                contentDescription = "Atrás",
                tint = TextPrimary
            )
        }
        // Weight 1f gives the text column all the width left after the icon button, so it never
        // pushes the row wider than the screen.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Métricas de publicidad",
                color = TextPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = "Rendimiento de tu pauta",
                color = TextSecondary,
                fontSize = 11.sp
            )
        }
    }
}
