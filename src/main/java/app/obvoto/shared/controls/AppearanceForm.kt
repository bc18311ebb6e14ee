/*
 * Builds the appearance setup section: an intro title and text, plus a form with a theme mode
 * selector, a color preview, a color wheel, a hex field, preset swatches and a reset action. The
 * form keeps no color state of its own. The caller passes in the current mode, colors, hex text
 * and selected preset, and each control reports edits back through its callback. A single
 * sheetStyle flag switches spacing, sizes, heading look and preview layout between two
 * presentations.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * In sheet style the title gets a fixed 24sp size instead of bold weight, and both texts get
 * vertical padding.
 */
@Composable
fun AppearanceIntro(sheetStyle: Boolean = false) {
    Text(
        "Make obvoTo yours",
        style = if (sheetStyle) {
            MaterialTheme.typography.headlineSmall.copy(fontSize = 24.sp)
        } else {
            MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold)
        },
        modifier = if (sheetStyle) Modifier.padding(vertical = 8.dp) else Modifier,
    )
    Text(
        "Choose a theme and primary color. You can change these anytime in Settings.",
        modifier = if (sheetStyle) Modifier.padding(vertical = 8.dp) else Modifier,
    )
}

@Composable
fun AppearanceForm(
    mode: String?,
    previewColor: Color,
    previewForeground: Color,
    hex: String,
    selectedHex: String?,
    onMode: (String) -> Unit,
    onWheel: (Color) -> Unit,
    onHex: (String) -> Unit,
    onPreset: (AppearancePreset) -> Unit,
    onReset: () -> Unit,
    modifier: Modifier = Modifier,
    hexModifier: Modifier = Modifier,
    hexError: String? = null,
    wheelColor: Color = previewColor,
    previewSurface: Color? = null,
    description: String? = null,
    sheetStyle: Boolean = false,
) {
    // Preset hex strings are parsed as opaque colors.
    val presets = remember {
        // remember has no keys, so the list is built once for this call site. For example,
        // "3366CC" becomes 0x3366CC or 0xFF000000 = 0xFF3366CC. A string that is not valid hex
        // makes toLong throw.
        appearancePresetHexes.map { AppearancePreset(it, Color(it.toLong(16) or 0xFF000000)) }
    }
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(if (sheetStyle) 0.dp else 12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        AppearanceFormHeading("APPEARANCE", sheetStyle)
        // A null mode reaches the selector as an empty string. The selector fills the width only
        // in sheet style.
        AppearanceModeSelector(mode.orEmpty(), onMode, fillWidth = sheetStyle)
        if (sheetStyle) {
            // In sheet style the preview sits on a rounded card. The card uses previewSurface, or
            // the theme surface when previewSurface is null.
            AppearancePreview(
                previewColor,
                previewForeground,
                modifier = Modifier
                    .background(previewSurface ?: MaterialTheme.colorScheme.surface, RoundedCornerShape(16.dp))
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                sample = "Aa  ·  obvoTo",
                style = MaterialTheme.typography.bodyLarge.copy(fontSize = 20.sp),
                cornerRadius = 24.dp,
                padding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                alignment = Alignment.Center,
            )
        } else {
            AppearancePreview(previewColor, previewForeground)
        }
        AppearanceFormHeading("PRIMARY COLOR", sheetStyle)
        description?.let { Text(it, modifier = Modifier.padding(vertical = 8.dp)) }
        // wheelColor defaults to previewColor, so the wheel follows the preview unless the caller
        // passes a separate color.
        AppearanceColorWheel(wheelColor, onWheel, compact = sheetStyle)
        AppearanceHexField(
            hex,
            onHex,
            modifier = hexModifier,
            error = hexError,
            sheetStyle = sheetStyle,
        )
        // Outside sheet style the selection border is transparent.
        AppearancePresets(
            presets = presets,
            selectedHex = selectedHex,
            onSelect = onPreset,
            size = if (sheetStyle) 48.dp else 44.dp,
            outline = if (sheetStyle) MaterialTheme.colorScheme.outline else Color.Transparent,
        )
        AppearanceResetColor(onReset, sheetStyle = sheetStyle)
    }
}

/**
 * Sheet headings use the primary color at 12sp with 24dp above and 8dp below. Otherwise the
 * heading uses the labelLarge style with no padding.
 */
@Composable
private fun AppearanceFormHeading(text: String, sheetStyle: Boolean) {
    if (sheetStyle) {
        Text(
            text,
            color = MaterialTheme.colorScheme.primary,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 24.dp, bottom = 8.dp),
        )
    } else {
        Text(text, style = MaterialTheme.typography.labelLarge)
    }
}
