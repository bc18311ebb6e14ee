/*
 * Draws a clickable promotion card that picks one of three layouts by comparing its available
 * width with thresholds built from measured text. The title and button labels are measured with a
 * remembered text measurer, converted to dp and added to the fixed badge, divider, spacer and
 * button padding sizes. Local composables for the badge, title and button capture the caller's
 * styles and colors, so each layout arranges the same pieces differently. The whole card is one
 * button with merged semantics.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp

@Composable
fun ProPromotionCard(
    titleStyle: TextStyle,
    actionStyle: TextStyle,
    gradient: List<Color>,
    border: Color,
    divider: Color,
    buttonBackground: Color,
    buttonBorder: Color,
    onClick: () -> Unit,
    artwork: @Composable () -> Unit,
) {
    // The measurer is remembered across recompositions, but both labels are measured again on each
    // recomposition.
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val titleWidth = with(density) { measurer.measure("obvoTo Pro", titleStyle).size.width.toDp() }
    // The 24.dp covers the button's 12.dp horizontal padding on each side, so this equals the
    // drawn pill width; the 1.dp border adds no size.
    val actionWidth = with(density) { measurer.measure("Explore", actionStyle).size.width.toDp() + 24.dp }
    // Widths needed for the single-row layout and for the badge beside stacked text
    val horizontalMinimum = 64.dp + 14.dp + 1.dp + 14.dp + titleWidth + 8.dp + actionWidth
    // Only the title width counts here, since the button sits below the title in the stacked
    // column.
    val stackedTextMinimum = 64.dp + 16.dp + titleWidth

    @Composable
    fun Badge() {
        Box(Modifier.size(64.dp).clip(RoundedCornerShape(10.dp))) { artwork() }
    }

    @Composable
    fun Title() {
        BasicText("obvoTo Pro", style = titleStyle)
    }

    @Composable
    fun ActionButton() {
        BasicText(
            text = "Explore",
            modifier = Modifier
                .background(buttonBackground, RoundedCornerShape(24.dp))
                .border(1.dp, buttonBorder, RoundedCornerShape(24.dp))
                .padding(horizontal = 12.dp, vertical = 8.dp),
            style = actionStyle,
        )
    }

    // The inner padding comes last in the modifier chain, so maxWidth below is the content width,
    // 32.dp less than the card. Clipping before clickable keeps the ripple inside the rounded
    // corners.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp, bottom = 12.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(Brush.linearGradient(gradient), RoundedCornerShape(18.dp))
            .border(1.dp, border, RoundedCornerShape(18.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = true) { contentDescription = "Explore obvoTo Pro" }
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        // Example: a 90.dp title and a 60.dp button give 251.dp and 170.dp thresholds, so 300.dp
        // picks the single row, 200.dp the stacked text and 150.dp the full column.
        when {
            maxWidth >= horizontalMinimum -> Row(verticalAlignment = Alignment.CenterVertically) {
                Badge()
                Spacer(Modifier.width(14.dp))
                Box(Modifier.width(1.dp).height(30.dp).background(divider))
                Spacer(Modifier.width(14.dp))
                // The weight gives the title the leftover width and pushes the button to the end
                // edge.
                Box(Modifier.weight(1f)) { Title() }
                Spacer(Modifier.width(8.dp))
                ActionButton()
            }
            maxWidth >= stackedTextMinimum -> Row(verticalAlignment = Alignment.CenterVertically) {
                Badge()
                Spacer(Modifier.width(16.dp))
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Title()
                    ActionButton()
                }
            }
            else -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // This is the fallback when even the badge and title cannot fit side by side.
                Badge()
                Title()
                ActionButton()
            }
        }
    }
}
