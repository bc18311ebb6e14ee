@file:OptIn(ExperimentalMaterial3Api::class)

package app.obvoto.shared.controls

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.material3.ExperimentalMaterial3Api

/**
 * Labeled slider with a 48dp minimum touch target and a track mirrored in RTL. Default colors
 * come from the theme.
 */
@Composable
fun SettingsSlider(
  label: String,
  value: Float,
  onChange: (Float) -> Unit,
  modifier: Modifier = Modifier,
  range: ClosedFloatingPointRange<Float> = 0f..1f,
  steps: Int = 0,
  enabled: Boolean = true,
  active: Color = MaterialTheme.colorScheme.primary,
  inactive: Color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.24f),
  onValueChangeFinished: (() -> Unit)? = null,
) {
  // Non-finite or degenerate range breaks the slider math (NaN fraction, divide by zero).
  // Fail fast at the source.
  require(range.start.isFinite() && range.endInclusive.isFinite() && range.endInclusive > range.start)
  // Keep the drawn position within the range.
  val initial = value.coerceIn(range.start, range.endInclusive)
  // The slider shows only the clamped value passed in, so it moves only when the caller feeds the
  // value from onChange back in.
  Slider(
    value = initial,
    onValueChange = onChange,
    modifier =
      modifier
        .fillMaxWidth()
        .heightIn(min = 48.dp)
        .semantics { contentDescription = label },
    enabled = enabled,
    valueRange = range,
    steps = steps,
    onValueChangeFinished = onValueChangeFinished,
    thumb = {
      Box(
        Modifier
          .size(20.dp)
          .background(if (enabled) active else inactive, CircleShape),
      )
    },
    track = {
      Canvas(Modifier.fillMaxWidth().height(4.dp)) {
        // Uses the clamped value and a range already checked as non-empty, so fraction stays
        // within 0..1. For example, range 0..10 and value 2.5 give 0.25.
        val fraction = (initial - range.start) / (range.endInclusive - range.start)
        val isRtl = layoutDirection == LayoutDirection.Rtl
        // In RTL the track starts at the right edge. With width 200 and fraction 0.25, activeEndX
        // = 200 + (0 - 200) * 0.25 = 150.
        val startX = if (isRtl) size.width else 0f
        val endX = if (isRtl) 0f else size.width
        val midY = size.height / 2
        // Track line spanning the whole slider range.
        drawLine(
          color = inactive,
          start = Offset(startX, midY),
          end = Offset(endX, midY),
          strokeWidth = size.height,
          cap = StrokeCap.Round,
        )
        // Active segment from start to the thumb position (mirrored in RTL).
        val activeEndX = startX + (endX - startX) * fraction
        // Drawn after the full track so it paints over it. When disabled, both lines use the
        // inactive color.
        drawLine(
          color = if (enabled) active else inactive,
          start = Offset(startX, midY),
          end = Offset(activeEndX, midY),
          strokeWidth = size.height,
          cap = StrokeCap.Round,
        )
      }
    },
  )
}
