/*
 * Arranges caller-supplied composable slots into two fixed layouts: a single category row and a
 * vertical scan card. Neither function holds state or reads data; each only positions the slots it
 * is given, calling each slot once per composition in declaration order.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun DuplicateOverviewCategoryLayout(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(16.dp),
    countEndSpacing: Dp = 16.dp,
    icon: @Composable () -> Unit,
    title: @Composable () -> Unit,
    subtitle: @Composable () -> Unit,
    count: @Composable () -> Unit,
    arrow: @Composable () -> Unit,
) {
    // The 84dp minimum height includes contentPadding, because padding is applied after heightIn;
    // with the default 16dp on every side, the slots get 52dp of vertical room before the row
    // grows.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 84.dp)
            .padding(contentPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is centered in a fixed 28dp box with 16dp end padding, so icons of any size
        // leave the title column at the same start offset.
        Box(
            modifier = Modifier.padding(end = 16.dp).size(28.dp),
            contentAlignment = Alignment.Center,
        ) { icon() }
        // Only this column is weighted, so it receives whatever width remains after the icon,
        // count and arrow boxes are measured.
        Column(modifier = Modifier.weight(1f)) {
            title()
            subtitle()
        }
        // With the default countEndSpacing, the space after the text column is the count's width
        // plus 16dp plus the 20dp arrow box.
        Box(
            modifier = Modifier.padding(end = countEndSpacing),
            contentAlignment = Alignment.Center,
        ) { count() }
        Box(
            modifier = Modifier.size(20.dp),
            contentAlignment = Alignment.Center,
        ) { arrow() }
    }
}

@Composable
fun DuplicateOverviewScanCardLayout(
    modifier: Modifier = Modifier,
    spacing: Dp = 0.dp,
    progressTop: Dp = 0.dp,
    title: @Composable () -> Unit,
    status: @Composable () -> Unit,
    actions: @Composable () -> Unit,
    progress: (@Composable () -> Unit)?,
    message: @Composable () -> Unit,
    retry: @Composable () -> Unit,
    totals: @Composable () -> Unit,
    trailing: @Composable () -> Unit = {},
) {
    // spacedBy inserts gaps between the layout nodes that the slots emit, so a slot that emits
    // nothing adds no gap.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(spacing),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                title()
                status()
            }
            actions()
        }
        // The progress slot is optional and only laid out when given.
        if (progress != null) {
            // progressTop is padding inside the Box, so it adds to the column spacing rather than
            // replacing it.
            Box(
                modifier = Modifier.fillMaxWidth().padding(top = progressTop),
                contentAlignment = Alignment.TopStart,
            ) { progress() }
        }
        // The remaining slots stack in this fixed order. trailing defaults to an empty lambda, so
        // callers may omit it.
        message()
        retry()
        totals()
        trailing()
    }
}
