/*
 * Renders the music-controls settings section: a heading always, then either four tappable rows
 * and a volume slider or a hint. The caller supplies all playback state as plain values and
 * receives changes only through the callbacks, so nothing here holds state. The private row helper
 * passes the four shared styles and colours to SettingsActionRow, so each call only adds a title,
 * an optional detail, the chevron flag and an action.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

import app.obvoto.shared.controls.SettingsActionRow
import app.obvoto.shared.controls.SettingsSectionHeading
import app.obvoto.shared.controls.SettingsSlider

/** Settings section with music playback controls, or a hint when no song is open. */
@Composable
fun MusicPlaybackSettingsContent(
    available: Boolean,
    playing: Boolean,
    shuffle: Boolean,
    repeat: String,
    speed: Float,
    volume: Float,
    onToggle: () -> Unit,
    onShuffle: () -> Unit,
    onRepeat: () -> Unit,
    onSpeed: () -> Unit,
    onVolume: (Float) -> Unit,
    titleStyle: TextStyle,
    detailStyle: TextStyle,
    sectionStyle: TextStyle,
    volumeStyle: TextStyle,
    chevronColor: Color,
    dividerColor: Color,
    sliderActive: Color,
    sliderInactive: Color,
    volumeSteps: Int = 0,
) {
    Column(Modifier, Arrangement.Top, Alignment.Start) {
        SettingsSectionHeading("MUSIC CONTROLS", sectionStyle)
        if (available) {
            // The play/pause row passes a null detail and turns off the chevron, so it shows only
            // its title; every other row keeps the default chevron.
            row(titleStyle, detailStyle, chevronColor, dividerColor, if (playing) "Pause" else "Play", null, false, onToggle)
            row(titleStyle, detailStyle, chevronColor, dividerColor, "Shuffle", if (shuffle) "On" else "Off", action = onShuffle)
            row(titleStyle, detailStyle, chevronColor, dividerColor, "Repeat", repeat, action = onRepeat)
            // The speed uses Kotlin's Float text form, so 1.0f shows as "1.0×" and 1.25f as
            // "1.25×".
            row(titleStyle, detailStyle, chevronColor, dividerColor, "Playback speed", "${speed}×", action = onSpeed)
            BasicText(text = "Volume", style = volumeStyle)
            SettingsSlider(
                label = "Music volume",
                value = volume,
                onChange = onVolume,
                steps = volumeSteps,
                active = sliderActive,
                inactive = sliderInactive,
            )
        } else {
            // When available is false, no callback is wired and playing, shuffle, repeat, speed
            // and volume are ignored.
            BasicText(text = "Open a song to use music playback controls.", style = volumeStyle)
        }
    }
}

/**
 * Rows after the first pass action by name, because the defaulted detail and chevron parameters
 * come before it.
 */
@Composable
private fun row(
    titleStyle: TextStyle,
    detailStyle: TextStyle,
    chevronColor: Color,
    dividerColor: Color,
    title: String,
    detail: String? = null,
    chevron: Boolean = true,
    action: () -> Unit,
) {
    SettingsActionRow(
        title = title,
        detail = detail,
        titleStyle = titleStyle,
        detailStyle = detailStyle,
        chevronColor = chevronColor,
        dividerColor = dividerColor,
        chevron = chevron,
        onClick = action,
    )
}
