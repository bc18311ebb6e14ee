/*
 * Renders a detail screen for a media item: a shadowed header with a back action sits above a
 * scrollable card that may show a preview and then lists label/value fields. MediaDetailsPage
 * builds this layout and passes its fields to MediaDetailsFields in stacked mode.
 * MediaDetailsFields can also render inline rows. mediaResolutionLabel formats pixel dimensions
 * for such a field.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.obvoto.shared.controls.HeaderAction
import app.obvoto.shared.controls.ScreenHeader

/**
 * Returns null unless both dimensions are positive, so (1920, 1080) gives "1920 × 1080" while (0,
 * 1080) gives null and the caller can leave the field out.
 */
fun mediaResolutionLabel(width: Int, height: Int): String? = if (width > 0 && height > 0) "$width × $height" else null

@Composable
fun MediaDetailsFields(fields: List<MediaDetailField>, modifier: Modifier = Modifier, stacked: Boolean = false) {
    // Stacked entries get no column spacing because dividers with 12dp vertical padding separate
    // them instead.
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(if (stacked) 0.dp else 10.dp)) {
        fields.forEachIndexed { index, field ->
            val label = field.label
            // Stacked mode shows the optional label in small text above the value. Inline mode
            // bolds a value without a label and joins a labeled one as "label: value".
            if (stacked) {
                // The divider goes only between entries, so none appears above the first one.
                if (index > 0) HorizontalDivider(Modifier.padding(vertical = 12.dp))
                if (label != null) Text(label, style = MaterialTheme.typography.bodySmall)
                Text(field.value, style = MaterialTheme.typography.bodyLarge)
            } else if (label == null) Text(field.value, fontWeight = FontWeight.Bold)
            else Text("$label: ${field.value}")
        }
    }
}

@Composable
fun MediaDetailsPage(title: String, backLabel: String, fields: List<MediaDetailField>, onBack: () -> Unit, backIcon: @Composable () -> Unit, modifier: Modifier = Modifier, preview: (@Composable (Modifier) -> Unit)? = null) {
    // The outer card and the inner fields surface share one 26dp shape, so their corners line up.
    val shape = RoundedCornerShape(26.dp)
    Column(modifier.fillMaxSize()) {
        Surface(color = MaterialTheme.colorScheme.surface, shadowElevation = 6.dp) {
            ScreenHeader(
                title,
                MaterialTheme.typography.headlineSmall.copy(
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Medium
                ),
                Modifier.padding(start = 4.dp),
                titlePadding = 0.dp,
                leading = {
                    HeaderAction(backLabel, onBack, icon = backIcon)
                }
            )
        }
        // Scrollable body fills the remaining height below the header
        Box(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(26.dp),
            contentAlignment = Alignment.TopCenter
        ) {
            // The card is capped at 680dp wide, and the parent Box's TopCenter alignment centers
            // it on wide screens.
            Surface(Modifier.widthIn(max = 680.dp).fillMaxWidth(), shape, MaterialTheme.colorScheme.surfaceContainer, shadowElevation = 6.dp) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    if (preview != null) Box(Modifier.padding(vertical = 36.dp), contentAlignment = Alignment.Center) {
                        preview(Modifier.size(156.dp))
                    }
                    // The fields surface casts a shadow only when a preview sits above it. Without
                    // a preview it lies flat inside the card.
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = shape,
                        color = MaterialTheme.colorScheme.surface,
                        shadowElevation = if (preview == null) 0.dp else 6.dp
                    ) {
                        MediaDetailsFields(fields, Modifier.fillMaxWidth().padding(26.dp), stacked = true)
                    }
                }
            }
        }
    }
}
