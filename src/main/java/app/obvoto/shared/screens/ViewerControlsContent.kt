/*
 * Composables that build the viewer's adjustment panel from hoisted state. ViewerAdjustmentLayout
 * stacks an optional navigation slot, an optional gesture hint and a controls slot in a
 * top-aligned full-width column. ViewerControlsContent decides which adjustments to show from the
 * page value: zoom and brightness go through ViewerAdjustment with a reset-style action, and video
 * volume and mute go through the settings controls. Every value comes in as a parameter and every
 * change goes back out through a callback, so the caller owns and updates all state.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import app.obvoto.shared.controls.SettingsSlider
import app.obvoto.shared.controls.SettingsToggleRow
import app.obvoto.shared.controls.ViewerAdjustment

@Composable fun ViewerAdjustmentLayout(
  modifier: Modifier = Modifier,
  navigation: @Composable () -> Unit = {},
  gestureTextStyle: TextStyle? = null,
  gesturePadding: PaddingValues = PaddingValues(),
  controls: @Composable () -> Unit,
) = Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
  navigation()
  // The hint is shown only when a gestureTextStyle is supplied; the default null leaves it out,
  // and gesturePadding then has no effect.
  gestureTextStyle?.let { BasicText("Touch: pinch and move with two fingers. Mouse: hold the left button and scroll to zoom; drag to pan. Scroll without holding to switch media.", modifier = Modifier.padding(gesturePadding), style = it) }
  controls()
}

/**
 * The defaults give zoom a 1 to 4 range and brightness and volume a 0 to 1 range, and steps of 0
 * are passed on unchanged; inactive is onSurface at 24% alpha.
 */
@Composable fun ViewerControlsContent(
  page: ViewerAdjustmentPage,
  video: Boolean,
  zoom: Float,
  onZoom: (Float) -> Unit,
  onResetZoom: () -> Unit,
  brightness: Float,
  onBrightness: (Float) -> Unit,
  onSystemBrightness: () -> Unit,
  volume: Float,
  onVolume: (Float) -> Unit,
  muted: Boolean,
  onMuted: (Boolean) -> Unit,
  modifier: Modifier = Modifier,
  style: TextStyle = LocalTextStyle.current,
  zoomTitle: String = "Zoom",
  zoomLabel: String = "Media zoom",
  brightnessLabel: String = "Viewer brightness",
  volumeLabel: String = "Video volume",
  zoomRange: ClosedFloatingPointRange<Float> = 1f..4f,
  adjustmentRange: ClosedFloatingPointRange<Float> = 0f..1f,
  zoomSteps: Int = 0,
  adjustmentSteps: Int = 0,
  active: Color = MaterialTheme.colorScheme.primary,
  inactive: Color = MaterialTheme.colorScheme.onSurface.copy(.24f),
  filledReset: Boolean = false,
  buttonColor: Color = MaterialTheme.colorScheme.secondaryContainer,
  buttonTextColor: Color = MaterialTheme.colorScheme.onSecondaryContainer,
  buttonStyle: TextStyle = style,
  resetDisplayLabel: String = "Reset view",
  systemDisplayLabel: String = "Use system brightness",
  muteControl: (@Composable (Boolean, (Boolean) -> Unit) -> Unit)? = null,
) = Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
  // VIEW shows both zoom and brightness, while ZOOM shows only zoom. The fixed string and
  // resetDisplayLabel are passed separately, so overriding the display label leaves the fixed
  // string as it is.
  if (page == ViewerAdjustmentPage.VIEW || page == ViewerAdjustmentPage.ZOOM) ViewerAdjustment(zoomTitle, zoomLabel, zoom, onZoom, zoomRange, "Reset view", onResetZoom, steps = zoomSteps, style = style, active = active, inactive = inactive, filledReset = filledReset, buttonColor = buttonColor, buttonTextColor = buttonTextColor, buttonStyle = buttonStyle, resetDisplayLabel = resetDisplayLabel)
  // Shown on VIEW or BRIGHTNESS; brightness shares adjustmentRange and adjustmentSteps with
  // volume, so changing either parameter affects both sliders.
  if (page == ViewerAdjustmentPage.VIEW || page == ViewerAdjustmentPage.BRIGHTNESS) ViewerAdjustment("Brightness", brightnessLabel, brightness, onBrightness, adjustmentRange, "Use system brightness", onSystemBrightness, steps = adjustmentSteps, style = style, active = active, inactive = inactive, filledReset = filledReset, buttonColor = buttonColor, buttonTextColor = buttonTextColor, buttonStyle = buttonStyle, resetDisplayLabel = systemDisplayLabel)
  // Both conditions must hold, so VIEW never shows sound controls, and SOUND for non-video media
  // renders an empty column.
  if (video && page == ViewerAdjustmentPage.SOUND) {
    BasicText("Volume", style = style)
    SettingsSlider(volumeLabel, volume, onVolume, range = adjustmentRange, steps = adjustmentSteps, active = active, inactive = inactive)
    // Without a custom mute control, fall back to a themed toggle row.
    if (muteControl != null) muteControl(muted, onMuted) else {
      // These theme colours are read only in the fallback branch, so a custom muteControl never
      // reads them.
      val onPrimary = MaterialTheme.colorScheme.onPrimary
      val surfaceVariant = MaterialTheme.colorScheme.surfaceVariant
      val onSurfaceVariant = MaterialTheme.colorScheme.onSurfaceVariant
      val outline = MaterialTheme.colorScheme.outline
      SettingsToggleRow("Mute", muted, true, style, active, onPrimary, surfaceVariant, onSurfaceVariant, outline, minHeight = 48.dp, onChange = onMuted)
    }
  }
}
