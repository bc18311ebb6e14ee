/*
 * Renders an update dialog card whose wording and buttons follow the required and preview flags. A
 * width-capped outer column holds a scrollable inner column (arrow icon, title, message, up to
 * four highlights, optional error) above a fixed button row, so long content scrolls while the
 * buttons stay in view. Clicks go straight to onUpdate and onCancel, and no state is kept beyond
 * the scroll position.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** Release update prompt with a scrollable message area and action buttons below it. */
@Composable
public fun ReleaseUpdatePrompt(
  required: Boolean,
  highlights: List<String>,
  onUpdate: () -> Unit,
  onCancel: () -> Unit,
  updateEnabled: Boolean = true,
  preview: Boolean = false,
  error: String? = null,
  highlightIcon: (@Composable (Int) -> Unit)? = null,
) {
  // The color scheme is read once here because the Canvas draw lambda is not a composable scope
  // and cannot read MaterialTheme itself.
  val colorScheme = MaterialTheme.colorScheme
  Surface(
    shape = RoundedCornerShape(28.dp),
    color = colorScheme.surface,
  ) {
    // Putting widthIn(max = 500.dp) before fillMaxWidth lets the card fill narrow screens but stop
    // at 500 dp on wide ones.
    Column(
      modifier = Modifier
        .widthIn(max = 500.dp)
        .fillMaxWidth()
        .padding(24.dp),
    ) {
      // With weight and fill = false, this column shrinks to its content but never takes more than
      // the height left after the button row, and verticalScroll handles any overflow.
      Column(
        modifier = Modifier
          .weight(1f, fill = false)
          .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
      ) {
        // Downward arrow icon
        Canvas(Modifier.align(Alignment.CenterHorizontally).size(48.dp)) {
          // Arrow sizes are fractions of the 48 dp box. The shaft runs from 18% to 73% of the
          // height (about 8.6 to 35 dp), and each wing goes back from the tip by 22% of the width
          // (about 10.6 dp) both across and up, giving 45-degree wings.
          val x = center.x
          val top = size.height * 0.18f
          val bottom = size.height * 0.73f
          val head = size.width * 0.22f
          val stroke = 3.dp.toPx()
          drawLine(colorScheme.primary, Offset(x, top), Offset(x, bottom), stroke, StrokeCap.Round)
          drawLine(
            colorScheme.primary, Offset(x - head, bottom - head), Offset(x, bottom), stroke,
            StrokeCap.Round,
          )
          drawLine(
            colorScheme.primary, Offset(x + head, bottom - head), Offset(x, bottom), stroke,
            StrokeCap.Round,
          )
        }
        Text(
          if (required) "Update required" else "Update available",
          modifier = Modifier.fillMaxWidth(),
          textAlign = TextAlign.Center,
          style = MaterialTheme.typography.headlineSmall,
        )
        // Preview wording takes priority over required, so when both are true the preview line is
        // shown.
        Text(
          if (preview) {
            "Preview only \u00b7 no update will be installed."
          } else if (required) {
            "Please update obvoTo to continue. This release includes important fixes."
          } else {
            "A new version of obvoTo is ready."
          },
          modifier = Modifier.fillMaxWidth(),
          textAlign = TextAlign.Center,
          style = MaterialTheme.typography.bodyLarge,
        )
        if (highlights.isNotEmpty()) {
          Text(
            "What’s new",
            color = colorScheme.primary,
            style = MaterialTheme.typography.titleMedium,
          )
          // Only the first four highlights appear. Each row's index is passed to highlightIcon so
          // a caller can choose an icon per row; without one, a primary-colored bullet is drawn.
          highlights.take(4).forEachIndexed { index, item ->
            Row(
              horizontalArrangement = Arrangement.spacedBy(12.dp),
              verticalAlignment = Alignment.CenterVertically,
            ) {
              if (highlightIcon != null) highlightIcon(index) else Text("•", color = colorScheme.primary)
              Text(item, style = MaterialTheme.typography.bodyLarge)
            }
          }
        }
        // The error text appears inside the scroll area, after the highlights, only when error is
        // non-null.
        error?.let {
          Text(it, color = colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        }
      }
      Row(
        modifier = Modifier.fillMaxWidth().padding(top = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
      ) {
        // The dismiss button is hidden only for a required, non-preview prompt. In preview it
        // always appears, labeled "Close preview".
        if (!required || preview) {
          OutlinedButton(
            onClick = onCancel,
            modifier = Modifier.weight(1f).heightIn(min = 52.dp),
          ) { Text(if (preview) "Close preview" else "Cancel") }
        }
        // Update is shown in every case, and updateEnabled only disables it. Both buttons weigh
        // 1f, so they split the row evenly, or Update fills it alone.
        Button(
          onClick = onUpdate,
          enabled = updateEnabled,
          modifier = Modifier.weight(1f).heightIn(min = 52.dp),
        ) { Text("Update") }
      }
    }
  }
}
