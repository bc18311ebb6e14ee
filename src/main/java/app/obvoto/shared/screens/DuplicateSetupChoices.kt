/*
 * Lays out one choice for each entry of the duplicate-scan media and comparison enums in
 * full-width rows. Each caller-supplied choice composable gets an equal-width weight modifier, so
 * the entries split the row evenly.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.iso.gk.utils.DuplicateScanComparison
import app.iso.gk.utils.DuplicateScanMedia

@Composable
fun DuplicateMediaChoices(
    spacing: Dp = 5.dp,
    choice: @Composable (DuplicateScanMedia, Modifier) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(spacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Modifier.weight resolves in the Row scope, so each entry gets an equal share of the
        // width left after spacing, and adding an enum entry adds a column.
        DuplicateScanMedia.entries.forEach { media ->
            choice(media, Modifier.weight(1f))
        }
    }
}

@Composable
fun DuplicateComparisonChoices(
    choice: @Composable (DuplicateScanComparison, Modifier) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        DuplicateScanComparison.entries.forEach { comparison ->
            choice(comparison, Modifier.weight(1f))
        }
    }
}
