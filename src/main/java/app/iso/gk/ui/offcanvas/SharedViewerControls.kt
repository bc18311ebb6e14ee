/*
 * Bridges a View-based screen into the shared Compose viewer-controls panel, with zoom,
 * brightness, volume and mute sliders. Hidden platform widgets supply the theme's colors and text
 * styles, so the Compose controls match the surrounding Views. Slider positions are kept as
 * whole-percent Compose state. Each change goes to the viewer controls, the saved playback
 * settings or the activity window. The mute switch is built by `MuteRow` and passed into the panel
 * as a slot lambda that receives the checked state and its change callback.
 */
package app.iso.gk.ui.offcanvas

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import app.iso.gk.R
import app.iso.gk.utils.ViewerPlaybackSettings
import app.obvoto.shared.controls.SettingsToggleRow
import app.obvoto.shared.screens.ViewerAdjustmentPage
import app.obvoto.shared.screens.ViewerControlsContent
import com.google.android.material.color.MaterialColors
import kotlin.math.roundToInt

object SharedViewerControls {
    /**
     * Reads the starting values once through `remember`, then keeps each slider's state in step
     * with the object it changes: `controls` for zoom and mute, `ViewerPlaybackSettings` plus the
     * window for brightness, and `ViewerPlaybackSettings` for volume.
     */
    @Composable
    fun Content(
        parent: View,
        page: ViewerAdjustmentPage,
        controls: ViewerControlsSheet.Controls,
        activity: Activity
    ) {
        val current = parent.context
        // Throwaway views, only read for the platform theme's colors and text styles.
        val dummyLabel = remember(current) { TextView(current) }
        val dummyButton = remember(current) { Button(current) }
        val dummySeekBar = remember(current) { SeekBar(current) }
        val dummySwitch = remember(current) { SwitchCompat(current) }
        // Samples the center pixel of the default button background.
        val defaultButtonBackground = remember(dummyButton) {
            // The background is drawn into a 100×100 bitmap and its center pixel is read. The
            // result becomes the button color when the button has no background tint list.
            val bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
            dummyButton.background?.let { background ->
                val old = Rect(background.bounds)
                // Bounds are set to the bitmap size so the drawable fills it, whatever size it was
                // given before.
                background.setBounds(0, 0, 100, 100)
                background.draw(Canvas(bitmap))
                // Puts the old bounds back, because this is the button's own drawable and it
                // should keep the bounds it had.
                background.bounds = old
            }
            val pixel = bitmap.getPixel(50, 50)
            // Only the Int pixel value is kept, so the bitmap is freed right away.
            bitmap.recycle()
            pixel
        }
        // Theme primary color, used as the fallback for the slider tints.
        val accent = parent.color(R.attr.colorPrimary)
        val density = LocalDensity.current
        val labelStyle = dummyLabel.style(density)
        var zoom by remember {
            // Zoom is stored as percent above 1×, clamped to 0..300. For example, a scale of 1.5
            // gives 50, and the largest scale shown is 4×.
            mutableFloatStateOf(((controls.zoom() - 1f) * 100f).coerceIn(0f, 300f))
        }
        var brightness by remember {
            // A negative stored brightness means the system brightness is used, so the slider
            // starts at the midpoint. For example, a stored 0.8 shows as 80, and a stored −1 shows
            // as 50.
            mutableFloatStateOf((ViewerPlaybackSettings.brightness(current).takeIf { it >= 0f } ?: 0.5f) * 100f)
        }
        var volume by remember {
            // Volume is stored as 0..1 and shown as a percent.
            mutableFloatStateOf(ViewerPlaybackSettings.volume(current) * 100f)
        }
        var muted by remember { mutableStateOf(controls.muted()) }
        // Ranges of 0..300 and 0..100 with 299 and 99 steps give one slider position per whole
        // percent. The inactive track color is the progress-background tint, or the accent, drawn
        // at 24% alpha.
        ViewerControlsContent(
            page = page,
            video = controls.video,
            zoom = zoom,
            onZoom = remember(controls) {
                {
                    // Rounds to a whole percent and skips repeat values. For example, 149.6
                    // becomes 150, which calls `setZoom(2.5)`.
                    val next = it.roundToInt().coerceIn(0, 300).toFloat()
                    if (next != zoom) {
                        zoom = next
                        controls.setZoom(1f + next / 100f)
                    }
                }
            },
            onResetZoom = remember(controls) { { zoom = 0f; controls.setZoom(1f) } },
            brightness = brightness,
            onBrightness = remember(current, activity) {
                {
                    val next = it.roundToInt().coerceIn(0, 100).toFloat()
                    // Also runs when the stored brightness is negative, so touching the slider at
                    // its shown value still leaves system-brightness mode.
                    if (next != brightness || ViewerPlaybackSettings.brightness(current) < 0f) {
                        brightness = next
                        ViewerPlaybackSettings.setBrightness(current, next / 100f)
                        // The attributes are assigned back so the window applies the new
                        // brightness. The value is read back from the settings rather than taken
                        // from `next`.
                        activity.window.attributes = activity.window.attributes.apply {
                            screenBrightness = ViewerPlaybackSettings.brightness(current)
                        }
                    }
                }
            },
            onSystemBrightness = remember(current, activity) {
                {
                    // Saves −1 as the brightness, the negative value the slider and `onBrightness`
                    // treat as system mode. The slider state is not changed, so it keeps its last
                    // position.
                    ViewerPlaybackSettings.prefs(current).edit()
                        .putFloat("brightness", -1f).apply()
                    // A negative `screenBrightness` tells the window to stop overriding brightness
                    // and use the system value.
                    activity.window.attributes = activity.window.attributes.apply { screenBrightness = -1f }
                }
            },
            volume = volume,
            onVolume = remember(current) {
                {
                    // Same whole-percent rounding and repeat check as zoom, stored as 0..1.
                    val next = it.roundToInt().coerceIn(0, 100).toFloat()
                    if (next != volume) {
                        volume = next
                        ViewerPlaybackSettings.setVolume(current, next / 100f)
                    }
                }
            },
            muted = muted,
            onMuted = remember(controls) {
                {
                    // `mute()` is called only when the requested state differs from the current
                    // one. `muted` is then read back from `controls`, so the switch shows the real
                    // state.
                    if (it != controls.muted()) controls.mute()
                    muted = controls.muted()
                }
            },
            style = labelStyle,
            zoomLabel = "Zoom",
            brightnessLabel = "Brightness",
            volumeLabel = "Volume",
            zoomRange = 0f..300f,
            adjustmentRange = 0f..100f,
            zoomSteps = 299,
            adjustmentSteps = 99,
            active = Color(dummySeekBar.progressTintList?.defaultColor ?: accent.toArgb()),
            inactive = Color(
                dummySeekBar.progressBackgroundTintList?.defaultColor ?: accent.toArgb()
            ).copy(alpha = .24f),
            filledReset = true,
            buttonColor = Color(
                dummyButton.backgroundTintList?.defaultColor ?: defaultButtonBackground
            ),
            buttonTextColor = Color(dummyButton.currentTextColor),
            buttonStyle = dummyButton.style(density),
            resetDisplayLabel = "Reset view".display(dummyButton),
            systemDisplayLabel = "Use system brightness".display(dummyButton),
        ) { checked, change ->
            MuteRow(
                checked = checked,
                dummyLabel = dummySwitch,
                accent = accent,
                density = density,
                parent = parent,
                onCheckedChange = change
            )
        }
    }

    /**
     * Builds the mute toggle row, with its text style taken from the hidden switch and its colors
     * from theme attributes on `parent`, and passes changes straight to `onCheckedChange`.
     */
    @Composable
    private fun MuteRow(
        checked: Boolean,
        dummyLabel: SwitchCompat,
        accent: Color,
        density: Density,
        parent: View,
        onCheckedChange: (Boolean) -> Unit,
    ) {
        val textStyle = dummyLabel.style(density)
        val onPrimary = parent.color(R.attr.colorOnPrimary)
        val variant = parent.color(R.attr.colorSurfaceVariant)
        val onVariant = parent.color(R.attr.colorOnSurfaceVariant)
        val outline = parent.color(R.attr.colorOutline)
        SettingsToggleRow(
            title = "Mute",
            checked = checked,
            enabled = true,
            textStyle = textStyle,
            active = accent,
            onActive = onPrimary,
            inactive = variant,
            onInactive = onVariant,
            outline = outline,
            minHeight = 48.dp,
            onChange = onCheckedChange
        )
    }

    /**
     * Applies the button's transformation method, such as all-caps, so the Compose labels read
     * like platform buttons. Without a transformation, the string is returned unchanged.
     */
    private fun String.display(view: TextView): String =
        view.transformationMethod?.getTransformation(this, view)?.toString() ?: this

    /**
     * Resolves a theme color attribute through the view's context.
     */
    private fun View.color(attr: Int): Color = Color(MaterialColors.getColor(this, attr))

    /**
     * Pixel text size is turned into sp with the given density, and the view's current typeface is
     * wrapped as a font family.
     */
    private fun TextView.style(density: Density): TextStyle = TextStyle(
        color = Color(currentTextColor),
        fontSize = with(density) { textSize.toSp() },
        fontFamily = FontFamily(typeface),
    )
}
