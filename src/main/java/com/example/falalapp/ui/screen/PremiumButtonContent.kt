/*
 * Fills the premium button's row with one of two contents, chosen by the loading flag the caller
 * owns. While the flag is true, only a small spinner shows; otherwise an icon, a gap and the label
 * show. Everything is tinted falalaBlue. The flag is only read here, never written.
 */
package com.example.falalapp.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.falalapp.ui.component.PhosphorIcon
import com.example.falalapp.ui.theme.falalaBlue

@Composable
internal fun RowScope.PremiumButtonContent(loadingCheckout: MutableState<Boolean>) {
    // Reading .value subscribes this composable to the state, so flipping the flag recomposes it
    // and swaps spinner and label.
    if (loadingCheckout.value) {
        CircularProgressIndicator(
            modifier    = Modifier.size(22.dp),
            color       = falalaBlue,
            strokeWidth = 2.dp
        )
    } else {
        // The code is a raw glyph code passed to the icon font as it stands.
        PhosphorIcon(
            code     = "\ue44e",
            tint     = falalaBlue,
        )
        // The 8.dp gap keeps the icon off the label.
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            "Activar Premium",
            fontSize   = 16.sp,
            fontWeight = FontWeight.ExtraBold,
            color      = falalaBlue
        )
    }
}
