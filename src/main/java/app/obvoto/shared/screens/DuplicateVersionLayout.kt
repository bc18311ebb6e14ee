/*
 * Three slot-based Compose layouts for a duplicate-file results screen: a card for one version of
 * a file, a header for one duplicate group, and the action bar shown when a scan completes. Each
 * function only arranges composable lambdas supplied by the caller and holds no state, so content,
 * click handling and visibility are all decided by the caller. Where slots share a row, they
 * receive weighted modifiers so the row's width is split in fixed proportions.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * UI shell for one version inside a duplicate group. The caller decides which metadata and
 * file actions are shown.
 */
@Composable
fun DuplicateVersionLayout(
    background: Color,
    modifier: Modifier = Modifier,
    detailsPadding: PaddingValues = PaddingValues(0.dp),
    preview: @Composable () -> Unit,
    filename: @Composable () -> Unit,
    fileActions: @Composable () -> Unit,
    details: @Composable () -> Unit,
    keep: @Composable () -> Unit,
) {
    // The caller's modifier sizes and places the card, and the content is clipped to the 16 dp
    // rounded shape in the given background colour.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        color = background,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The fixed 168 dp height gives every preview a slot of the same height, whatever the
            // preview slot draws.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(168.dp),
            ) {
                preview()
            }

            // detailsPadding insets only the text block below the preview, so the preview keeps
            // just the card's 8 dp inset. The default of 0 dp adds nothing.
            Column(
                modifier = Modifier.fillMaxWidth().padding(detailsPadding),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A weighted child is measured after fileActions, so the filename gets only
                    // the width the actions leave over. A long name therefore cannot push the
                    // actions out of the row.
                    Box(modifier = Modifier.weight(1f)) { filename() }
                    fileActions()
                }
                details()
                keep()
            }
        }
    }
}

/**
 * Shared shell for one duplicate group's metadata and actions.
 */
@Composable
fun DuplicateResultGroupHeader(
    number: Int,
    total: Int,
    versions: Int,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    title: @Composable (String, Modifier) -> Unit = { value, modifier ->
        DensityValueText(
            text = value,
            modifier = modifier,
            style = MaterialTheme.typography.titleLarge,
        )
    },
    compare: @Composable () -> Unit,
    details: @Composable () -> Unit,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With number 2, total 5 and versions 3 the title reads "Group 2 of 5 · 3 versions".
            // In compact mode the title keeps its natural width plus 12 dp, and compare follows
            // directly after it. Otherwise weight(1f) fills the rest of the row and pushes compare
            // to the end.
            title(
                "Group $number of $total · $versions versions",
                if (compact) Modifier.padding(end = 12.dp) else Modifier.weight(1f),
            )
            compare()
        }
        details()
    }
}

/**
 * Duplicate-scan completion bar: two rows of actions followed by a centred explanation.
 */
@Composable
fun DuplicateResultsActions(
    showStop: Boolean,
    showPause: Boolean,
    modifier: Modifier = Modifier,
    stop: @Composable (Modifier) -> Unit,
    pause: @Composable (Modifier) -> Unit,
    scanAgain: @Composable (Modifier) -> Unit,
    review: @Composable (Modifier) -> Unit,
    close: @Composable (Modifier) -> Unit,
    done: @Composable (Modifier) -> Unit,
    explanation: @Composable (Modifier) -> Unit,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Only the visible buttons share the row. On a 320 dp row with all three visible, the
            // two 8 dp gaps leave 304 dp, so each button gets about 101 dp. With neither flag set,
            // scanAgain takes the full width.
            if (showStop) stop(Modifier.weight(1f))
            if (showPause) pause(Modifier.weight(1f))
            scanAgain(Modifier.weight(1f))
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Weights of 2, 1 and 1 give review half of the space left after the gaps. On a 320 dp
            // row that is 152 dp, and close and done get 76 dp each.
            review(Modifier.weight(2f))
            close(Modifier.weight(1f))
            done(Modifier.weight(1f))
        }
        // This alignment overrides the column's Start alignment for the explanation slot only.
        explanation(Modifier.align(Alignment.CenterHorizontally))
    }
}

// The default group title: the style's text, held to two lines so the compare action keeps its
// place in the row.
@Composable
private fun DensityValueText(text: String, modifier: Modifier, style: TextStyle) {
    Text(text, modifier, style = style, maxLines = 2, overflow = TextOverflow.Ellipsis)
}
