package app.obvoto.shared.controls

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

/**
 * Section heading for grouped settings layouts. Applies a semantic heading role so
 * accessibility services can navigate between sections.
 */
@Composable
fun SettingsSectionHeading(
  title: String,
  style: TextStyle,
  modifier: Modifier = Modifier,
) {
  // The caller's modifier comes first in the chain, so its own padding or size sits outside the
  // 24dp top and 8dp bottom spacing added here.
  BasicText(
    text = title,
    modifier =
      modifier
        .fillMaxWidth()
        .padding(start = 0.dp, top = 24.dp, end = 0.dp, bottom = 8.dp)
        .semantics { heading() },
    style = style,
  )
}
