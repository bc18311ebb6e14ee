/*
 * Two composables draw the fixed text around an organizer rule list: a heading with a title and a
 * one-line hint, and a rounded card whose message says no rules exist yet. Each takes a caller's
 * text style and uses copy to replace only the font size. Callers therefore set the font family,
 * weight and color while the sizes stay fixed here.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun OrganizerRulesHeading(
    modifier: Modifier = Modifier,
    textStyle: TextStyle = MaterialTheme.typography.bodyMedium,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The title and the hint each have 8dp vertical padding, so the gap between them is 16dp
        // (8 below the title plus 8 above the hint).
        Text(
            text = "Your rules",
            modifier = Modifier.padding(vertical = 8.dp),
            style = textStyle.copy(fontSize = 20.sp),
        )
        Text(
            text = "First matching rule runs. Use Run matching now to include existing files.",
            modifier = Modifier.padding(vertical = 8.dp),
            style = textStyle.copy(fontSize = 13.sp),
        )
    }
}

@Composable
internal fun OrganizerEmptyRules(
    modifier: Modifier = Modifier,
    textStyle: TextStyle = MaterialTheme.typography.bodyMedium,
) {
    // The padding comes after fillMaxWidth in the modifier chain, so the 16dp bottom gap sits
    // outside the colored, rounded card.
    Surface(
        modifier = modifier.fillMaxWidth().padding(bottom = 16.dp),
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        Text(
            text = "No rules yet. Tap Add rule to choose your source and destination.",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 20.dp),
            style = textStyle.copy(fontSize = 15.sp),
        )
    }
}
