/*
 * Renders a text-effects panel with a header, a three-column grid of selectable options and a
 * mode-specific footer, all switched by the motion flag. Motion mode is titled "Motion" and ends
 * with caller-supplied caption controls plus a note naming the target section. Otherwise it is
 * titled "Style & size" and ends with a size slider. State is hoisted: selection, size and section
 * arrive as parameters and changes leave through onSelect, onSize, onSizeFinished and onClose, so
 * the caller must pass updated values back before the highlight or slider moves.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.obvoto.shared.controls.SettingsSlider

/**
 * Selection is matched against each option's position in the options list, so a selection equal to
 * no index, such as -1, highlights nothing.
 */
@Composable
fun TextEffectsContent(
    motion: Boolean,
    options: List<TextEffectOption>,
    selection: Int,
    textStyle: TextStyle,
    surface: Color,
    panel: Color,
    accent: Color,
    size: Float,
    section: Int,
    onSelect: (Int) -> Unit,
    onSize: (Float) -> Unit,
    onSizeFinished: () -> Unit,
    onClose: () -> Unit,
    captionControls: @Composable () -> Unit = {},
) {
    // Background is applied before padding, so the panel color and rounded corners extend under
    // the 12dp inset around the content.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(panel, RoundedCornerShape(16.dp))
            .padding(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 12.dp),
    ) {
        // The title's weight(1f) takes whatever width is left between the two fixed-width buttons,
        // and the row is at least 48dp tall.
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back arrow and the Done button both call onClose, so the panel has no separate
            // cancel path.
            TextEffectsAction("‹", "Close text effects", 40.dp, surface, textStyle, onClose)
            BasicText(
                text = if (motion) "Motion" else "Style & size",
                modifier = Modifier.weight(1f).semantics { heading() },
                style = textStyle.copy(fontSize = 20.sp),
            )
            TextEffectsAction("Done", "Done with text effects", 64.dp, surface, textStyle, onClose)
        }
        // selectableGroup marks the grid as one group for accessibility, so the radio-role cells
        // below are treated as a single choice set.
        Column(
            modifier = Modifier.fillMaxWidth().selectableGroup().padding(3.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Options are laid out three per row; spacers fill the gaps of a short last row.
            options.chunked(3).forEachIndexed { rowIndex, row ->
                Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(6.dp), Alignment.Top) {
                    // The flat index is rebuilt from the chunk position because chunked keeps
                    // order; with seven options, row 2 column 0 gives 2*3+0 = 6, the seventh
                    // option.
                    row.forEachIndexed { columnIndex, option ->
                        val index = rowIndex * 3 + columnIndex
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(min = 84.dp)
                                .background(surface, RoundedCornerShape(16.dp))
                                .then(
                                    if (selection == index) {
                                        // Only the selected cell gets the accent border; the
                                        // others get an empty Modifier, so the chain stays the
                                        // same length either way.
                                        Modifier.border(1.dp, accent, RoundedCornerShape(16.dp))
                                    } else {
                                        Modifier
                                    },
                                )
                                .semantics {
                                    // The announced name combines the mode and the option, for
                                    // example "Look: " followed by the option name when motion is
                                    // false.
                                    contentDescription = "${if (motion) "Motion" else "Look"}: ${option.name}"
                                }
                                .selectable(
                                    selected = selection == index,
                                    role = Role.RadioButton,
                                    onClick = { onSelect(index) },
                                )
                                .padding(4.dp),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Box(
                                modifier = Modifier.fillMaxWidth().height(48.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                // Copying the property into a local val lets the null check
                                // smart-cast it for the Image call.
                                val artwork = option.artwork
                                if (artwork == null) {
                                    // Without artwork, the option's symbol is drawn as large text,
                                    // faded by the option's own symbolAlpha.
                                    BasicText(
                                        text = option.symbol,
                                        style = textStyle.copy(
                                            color = textStyle.color.copy(alpha = option.symbolAlpha),
                                            fontSize = 24.sp,
                                            textAlign = TextAlign.Center,
                                        ),
                                    )
                                } else {
                                    // contentDescription is null because the enclosing cell
                                    // already carries a spoken description.
                                    Image(
                                        bitmap = artwork,
                                        contentDescription = null,
                                        modifier = Modifier.fillMaxWidth().height(48.dp),
                                        contentScale = ContentScale.Fit,
                                    )
                                }
                            }
                            Box(Modifier.heightIn(min = 24.dp), contentAlignment = Alignment.Center) {
                                BasicText(
                                    text = option.name,
                                    style = textStyle.copy(fontSize = 12.sp, textAlign = TextAlign.Center),
                                )
                            }
                        }
                    }
                    // A short last row is padded with equal-weight spacers; with seven options the
                    // last row holds one cell and gets two spacers, so that cell stays one third
                    // wide instead of stretching.
                    repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
        if (motion) {
            captionControls()
            // This note is always shown in motion mode, below whatever captionControls draws; the
            // default captionControls draws nothing.
            BasicText(
                text = "Controls word pacing with One word at a time.",
                modifier = Modifier.padding(start = 4.dp, top = 8.dp, end = 4.dp),
                style = textStyle.copy(fontSize = 12.sp),
            )
            // The section number is printed exactly as received; nothing here checks or offsets
            // it.
            BasicText(
                text = "Applies to text section $section",
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                style = textStyle.copy(
                    color = textStyle.color.copy(alpha = .65f),
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                ),
            )
        } else {
            BasicText("Size", Modifier.padding(start = 4.dp, top = 8.dp), textStyle.copy(fontSize = 14.sp))
            // The slider gets a fixed 0 to 385 range with steps = 0 and an inactive track in the
            // text color at 24% alpha; size is passed through unchanged.
            SettingsSlider("Text style size", size, onSize, range = 0f..385f, steps = 0, active = accent, inactive = textStyle.color.copy(alpha = .24f), onValueChangeFinished = onSizeFinished)
        }
    }
}

/**
 * Draws one fixed-size header button, 48dp tall and as wide as the width argument. Its
 * contentDescription gives screen readers a fuller name than the short visible label, so the "‹"
 * button is exposed as "Close text effects".
 */
@Composable
private fun TextEffectsAction(
    label: String,
    description: String,
    width: Dp,
    surface: Color,
    textStyle: TextStyle,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .width(width)
            .height(48.dp)
            .background(surface, RoundedCornerShape(16.dp))
            .semantics { contentDescription = description }
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { BasicText(label, style = textStyle.copy(fontSize = 12.sp, textAlign = TextAlign.Center)) }
}
