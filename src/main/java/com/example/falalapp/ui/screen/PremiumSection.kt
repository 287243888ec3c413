/*
 * Renders the price block and the premium call-to-action inside one lazy list item. The three
 * MutableState values belong to the caller. This section only reads loadingCheckout and
 * checkoutError, and only writes showTelefonoSheet, setting it to true on tap. While loading, the
 * button is disabled and PremiumButtonContent shows a spinner in place of the label. A non-null
 * error appears in red just above the button.
 */
package com.example.falalapp.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.falalapp.ui.theme.falalaBlue
import com.example.falalapp.ui.theme.falalaBlueLight
import com.example.falalapp.ui.theme.textHint
import com.example.falalapp.ui.theme.textPrimary
import com.example.falalapp.ui.theme.textSecondary
import com.example.falalapp.util.SoundManager

@Composable
internal fun LazyItemScope.PremiumSection(
    loadingCheckout: MutableState<Boolean>,
    checkoutError: MutableState<String?>,
    showTelefonoSheet: MutableState<Boolean>
) {
    Spacer(modifier = Modifier.height(8.dp))

    // Bottom alignment puts all three texts on one lower edge. The 7.dp bottom padding on the
    // small "COP" and "/ mes" lifts them so they sit near the baseline of the large amount.
    Row(
        modifier          = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment     = Alignment.Bottom
    ) {
        Text(
            "COP",
            fontSize   = 13.sp,
            fontWeight = FontWeight.Medium,
            color      = textSecondary,
            modifier   = Modifier.padding(bottom = 7.dp)
        )
        Spacer(modifier = Modifier.width(6.dp))
        // The amount is a fixed string, not formatted from a number. Negative letter spacing
        // tightens the 38.sp digits.
        Text(
            "19.900",
            fontSize      = 38.sp,
            fontWeight    = FontWeight.ExtraBold,
            color         = textPrimary,
            letterSpacing = (-1).sp
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            "/ mes",
            fontSize = 13.sp,
            color    = textSecondary,
            modifier = Modifier.padding(bottom = 7.dp)
        )
    }

    Spacer(modifier = Modifier.height(2.dp))

    Text(
        "La membresía para padres que quieren lo mejor",
        fontSize  = 12.sp,
        color     = textSecondary,
        textAlign = TextAlign.Center,
        modifier  = Modifier.fillMaxWidth()
    )

    Spacer(modifier = Modifier.height(16.dp))

    // Shows only when checkoutError is non-null; null renders nothing and reserves no space.
    checkoutError.value?.let { error ->
        Text(
            error,
            fontSize  = 12.sp,
            color     = Color(0xFFDC2626),
            textAlign = TextAlign.Center,
            modifier  = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp)
        )
    }

    // A tap plays the tap sound, then only opens the phone sheet by setting the flag; checkout
    // does not start here. While loadingCheckout is true the button is disabled, so taps cannot
    // reopen the sheet mid-load.
    Button(
        onClick = { SoundManager.tap(); showTelefonoSheet.value = true },
        enabled = !loadingCheckout.value,
        modifier = Modifier
            .fillMaxWidth()
            .height(54.dp),
        shape  = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = falalaBlueLight,
            contentColor   = falalaBlue
        )
    ) {
        // The same state object is passed down, so the content reads the loading flag itself and
        // recomposes with it.
        PremiumButtonContent(loadingCheckout)
    }

    Spacer(modifier = Modifier.height(8.dp))

    // Static footer text closes the section; none of it depends on the states.
    Text(
        "Cancela cuando quieras · Sin compromisos · Pago seguro con Nequi",
        fontSize  = 12.sp,
        color     = textHint,
        textAlign = TextAlign.Center,
        modifier  = Modifier.fillMaxWidth()
    )
}
