/*
 * Draws a row of round color swatches that scrolls sideways and acts as a single-choice radio
 * group, and adds helpers for six-digit hex strings. The caller passes the presets and the
 * selected hex. Each swatch compares its own hex with that value, ignoring case, and reports taps
 * through onSelect. Selection state is not kept here, so the caller must pass the new hex back for
 * the check mark to move.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Twelve preset codes, each written as six uppercase hex digits with no leading '#', which is the
 * form isAppearanceHex accepts.
 */
val appearancePresetHexes = listOf(
    "365E9D",
    "006C4C",
    "006A6A",
    "00658E",
    "6750A4",
    "8B418F",
    "A53E61",
    "9C4233",
    "875200",
    "666000",
    "526600",
    "53616B",
)

private val appearanceHexPattern = Regex("[0-9a-fA-F]{6}")

/**
 * matches needs the whole string to fit the pattern, so "00658e" passes while "#00658E", "0065"
 * and an empty string fail.
 */
fun isAppearanceHex(value: String): Boolean = value.matches(appearanceHexPattern)

@Composable
fun AppearancePresets(
    presets: List<AppearancePreset>,
    selectedHex: String?,
    onSelect: (AppearancePreset) -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 44.dp,
    outline: Color = Color.Transparent,
    showSelectionMark: Boolean = true,
) {
    // selectableGroup lets accessibility services treat the swatches as one group, and the row
    // scrolls when it is wider than the space it gets.
    Row(
        modifier = modifier
            .horizontalScroll(rememberScrollState())
            .selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A null selectedHex matches no preset, and presets that share a hex are all marked
        // selected.
        presets.forEach { preset ->
            val selected = preset.hex.equals(selectedHex, ignoreCase = true)
            Box(
                modifier = Modifier
                    .size(size)
                    .clip(CircleShape)
                    .background(preset.color)
                    .border(1.dp, outline, CircleShape)
                    .selectable(
                        selected = selected,
                        role = Role.RadioButton,
                        onClick = { onSelect(preset) },
                    )
                    .semantics { contentDescription = "Use color #${preset.hex}" },
                contentAlignment = Alignment.Center,
            ) {
                // With showSelectionMark false, a selected swatch looks like the others, but its
                // selected state is still reported to accessibility services.
                if (selected && showSelectionMark) {
                    Text(
                        text = "✓",
                        // Dark mark on light swatches, light mark on dark ones
                        color = if (preset.color.luminance() > 0.179) Color.Black else Color.White,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}
