package app.iso.gk.ui.offcanvas

import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.media3.common.Player
import app.iso.gk.R
import app.obvoto.shared.screens.MusicPlaybackSettingsContent
import com.google.android.material.color.MaterialColors
import kotlin.math.roundToInt

/**
 * Shared mount for the music playback-settings offcanvas section: Play/Pause,
 * Shuffle, Repeat, Speed and Volume. Every control reflects the current [Player]'s state and
 * each input change is applied to that live Player directly.
 * The caller supplies the [Player] (null resolves to the "no music playing" state) plus a
 * [refresh] hook so the host re-renders after a change.
 *
 * The section body is the shared `MusicPlaybackSettingsContent`; this mount only derives its
 * state, callbacks, styles and colors.
 */
object SharedMusicPlaybackSettings {

    @Composable
    fun Content(
        menu: GroupedMenuUi,
        player: Player?,
        refresh: () -> Unit,
    ) {
        // Offscreen views are remembered per menu; their text and tint attributes seed the
        // Compose styles and colors below.
        val titleView = remember(menu) { TextView(menu.context).apply { textSize = 16f } }
        // These views are never attached; only their default attributes are read.
        val textView = remember(menu) { TextView(menu.context).apply { textSize = 12f } }
        val volumeLabelView = remember(menu) { TextView(menu.context) }
        val seekBar = remember(menu) { SeekBar(menu.context) }
        val density = LocalDensity.current
        // Volume starts from the live player's current volume and is re-read when the player changes.
        var value by remember(player) { mutableStateOf(player?.volume ?: 0f) }

        // available needs at least one media item, so a player with an empty playlist shows the
        // no-music state. Volume is kept in hundredths, e.g. a slider value of 0.456 becomes 46 /
        // 100 = 0.46.
        MusicPlaybackSettingsContent(
            available = player != null && player.mediaItemCount > 0,
            playing = player != null && player.isPlaying,
            shuffle = player != null && player.shuffleModeEnabled,
            repeat = when (player?.repeatMode) {
                // onRepeat steps (mode + 1) % 3, which cycles OFF (0) → ONE (1) → ALL (2) → OFF,
                // so these labels follow that order.
                Player.REPEAT_MODE_ONE -> "This song"
                Player.REPEAT_MODE_ALL -> "All songs"
                else -> "Off"
            },
            speed = player?.playbackParameters?.speed ?: 1f,
            volume = value,
            onToggle = {
                player?.let { if (it.isPlaying) it.pause() else it.play() }
                refresh()
            },
            onShuffle = {
                player?.let { it.shuffleModeEnabled = !it.shuffleModeEnabled }
                refresh()
            },
            onRepeat = {
                player?.let { it.repeatMode = (it.repeatMode + 1) % 3 }
                refresh()
            },
            onSpeed = {
                player?.let {
                    // indexOf needs an exact Float match; a speed set elsewhere, e.g. 1.1f, gives
                    // -1 and marks no entry.
                    val options = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)
                    SharedChoiceDialog.show(
                        context = menu.context,
                        title = "Playback speed",
                        labels = options.map { "$it×" },
                        selected = options.indexOf(it.playbackParameters.speed),
                    ) { selected ->
                        it.setPlaybackSpeed(options[selected])
                        // Runs only after a choice is made, so closing the dialog without choosing
                        // leaves the host as it is.
                        refresh()
                    }
                }
            },
            onVolume = { newValue ->
                // Round to hundredths before applying to the player.
                value = (100 * newValue).roundToInt() / 100f
                player?.let { it.volume = value }
            },
            titleStyle = contentStyle(density, titleView),
            detailStyle = contentStyle(density, textView).copy(
                color = contentColor(menu, android.R.attr.textColorSecondary),
            ),
            sectionStyle = contentStyle(density, textView).copy(
                color = contentColor(menu, R.attr.colorPrimary),
            ),
            volumeStyle = contentStyle(density, volumeLabelView),
            chevronColor = Color(titleView.currentTextColor),
            dividerColor = contentColor(menu, android.R.attr.textColorSecondary)
                .copy(alpha = 0.12f),
            sliderActive = Color(
                seekBar.progressTintList?.defaultColor
                    ?: MaterialColors.getColor(menu.column as View, R.attr.colorPrimary),
            ),
            sliderInactive = Color(
                seekBar.progressBackgroundTintList?.defaultColor
                    ?: MaterialColors.getColor(menu.column as View, R.attr.colorPrimary),
            ).copy(alpha = 0.24f),
            volumeSteps = 99,
        )
    }

    /**
     * The color is resolved from the column's theme, so the column must be a View.
     */
    private fun contentColor(menu: GroupedMenuUi, attr: Int): Color =
        Color(MaterialColors.getColor(menu.column as View, attr))

    /**
     * The TextView stores its size in pixels; toSp turns it back, e.g. 16f sp is 48px at density 3
     * with font scale 1, which gives 16.sp again.
     */
    private fun contentStyle(density: Density, view: TextView): TextStyle =
        TextStyle(
            color = Color(view.currentTextColor),
            fontSize = with(density) { view.textSize.toSp() },
            fontFamily = FontFamily(view.typeface),
        )
}
