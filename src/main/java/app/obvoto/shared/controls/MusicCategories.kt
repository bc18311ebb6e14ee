/*
 * Draws a row of music category choices, highlighting the entry equal to the caller's selected
 * string and reporting taps through onSelect. In compact mode each category becomes an icon button
 * with a plain tooltip showing its name. Otherwise each is a bordered text chip. The caller owns
 * the selection and must pass the new value back in for the highlight to move.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package app.obvoto.shared.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.ExperimentalMaterial3Api

/**
 * This list sets the left-to-right order, and selected is matched against these exact strings, so
 * a value not listed leaves nothing highlighted.
 */
val musicCategories = listOf("Favorites", "Playlist", "Tracks", "Albums", "Artists")

@Composable
fun MusicCategories(
    selected: String,
    onSelect: (String) -> Unit,
    compact: Boolean,
    modifier: Modifier = Modifier,
    center: Boolean = false,
    active: Color = MaterialTheme.colorScheme.primary,
    inactive: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    labelStyle: TextStyle = MaterialTheme.typography.labelLarge.copy(fontSize = 14.sp, letterSpacing = 0.1.sp, lineHeight = 20.sp),
    icon: @Composable (String, Modifier, Color) -> Unit,
) {
    // The row scrolls horizontally whenever its available width is bounded.
    BoxWithConstraints(modifier = modifier) {
        // With unbounded width there is no scroll state, and the row simply takes the width of its
        // content.
        val rowModifier = if (constraints.hasBoundedWidth) Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()) else Modifier
        // The 48dp minimum keeps the row at touch-target height in both modes.
        Row(modifier = rowModifier.heightIn(min = 48.dp), horizontalArrangement = if (center) Arrangement.Center else Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            musicCategories.forEachIndexed { index, category ->
                val isSelected = category == selected
                val shape = RoundedCornerShape(8.dp)
                // For example, the selected entry shows the active color at 22% alpha, while the
                // others draw no fill.
                val fill = if (isSelected) active.copy(alpha = .22f) else Color.Transparent
                if (compact) {
                    // This is remembered inside the loop, which works because the category list is
                    // fixed, so call order stays the same across recompositions.
                    val tooltipState = rememberTooltipState()
                    TooltipBox(
                        positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
                        tooltip = { PlainTooltip { Text(category) } },
                        state = tooltipState,
                    ) {
                        // Keying on onSelect and category reuses one lambda until either changes,
                        // rather than handing IconButton a new instance on each recomposition.
                        val onClick = remember(onSelect, category) { { onSelect(category) } }
                        IconButton(
                            onClick = onClick,
                            modifier = Modifier
                                .size(44.dp, 48.dp)
                                .background(fill, shape)
                                .semantics {
                                    // This label replaces the icon as what accessibility services
                                    // announce, since the button shows no text.
                                    contentDescription = "Music $category"
                                    this.selected = isSelected
                                },
                        ) { icon(category, Modifier.size(24.dp), if (isSelected) active else inactive) }
                    }
                } else {
                    // The spacer goes only before entries after the first, so there are 8dp gaps
                    // between chips and none at the start; the compact buttons get no spacer.
                    if (index > 0) Spacer(Modifier.width(8.dp))
                    val onClick = remember(onSelect, category) { { onSelect(category) } }
                    // Modifier order matters here. The click and semantics cover the full
                    // 48dp-high area, vertical padding then insets the drawn chip by 8dp top and
                    // bottom, and the horizontal padding after the border puts 16dp inside the
                    // outline.
                    Box(
                        modifier = Modifier
                            .heightIn(min = 48.dp)
                            .clickable(
                                onClick = onClick,
                                role = Role.Tab,
                            )
                            .semantics {
                                contentDescription = "Music $category"
                                // The compact and expanded category controls expose the same selection state.
                                this.selected = isSelected
                            }
                            .padding(vertical = 8.dp)
                            .background(fill, shape)
                            .border(width = if (isSelected) 2.dp else 1.dp, color = if (isSelected) active else MaterialTheme.colorScheme.outline, shape = shape)
                            .padding(horizontal = 16.dp)
                            .heightIn(min = 32.dp),
                        contentAlignment = Alignment.Center,
                    ) { Text(text = category, color = if (isSelected) active else inactive, style = labelStyle) }
                }
            }
        }
    }
}
