/*
 * Keeps the voice recorder screen's state in Compose state holders and draws it with the shared
 * VoiceRecorderContent. The activity pushes each new model state, retry flag and leaving flag
 * through render. RenderContent reads those holders, so it recomposes with the new values. Colors
 * and text style come from a plain TextView created with the host activity, so they follow that
 * activity's theme.
 */
package app.iso.gk.ui

import android.widget.TextView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import app.iso.gk.R
import app.iso.gk.notes.VoiceRecorderModel
import app.obvoto.shared.screens.RecordingRow
import app.obvoto.shared.screens.VoiceRecorderContent
import com.google.android.material.color.MaterialColors

class SharedVoiceRecorderBody(
    host: VoiceRecorderActivity,
    private val canAttach: Boolean,
    private val onRecord: () -> Unit,
    private val onPlay: (String) -> Unit,
    private val onAttach: (String) -> Unit,
    private val onDelete: (String) -> Unit) {
    private val state = mutableStateOf(VoiceRecorderModel.State())
    private val retry = mutableStateOf(false)
    private val leaving = mutableStateOf(false)
    private val reference = TextView(host)
    /**
     * The scheme is read once at construction, so later theme changes do not reach it.
     */
    private val scheme = lightColorScheme(
        primary = colorOf(R.attr.colorPrimary),
        onPrimary = colorOf(R.attr.colorOnPrimary),
        surface = colorOf(R.attr.colorSurface),
        onSurface = Color(reference.currentTextColor),
        outline = colorOf(R.attr.colorOutline)
    )

    fun render(value: VoiceRecorderModel.State, retrying: Boolean, isLeaving: Boolean) {
        state.value = value
        retry.value = retrying
        leaving.value = isLeaving
    }

    @Composable
    fun RenderContent(modifier: Modifier = Modifier) {
        val snapshot = state.value
        val style = TextStyle(color = Color(reference.currentTextColor),
            fontSize = with(LocalDensity.current) { reference.textSize.toSp() },
            fontFamily = FontFamily(reference.typeface))
        MaterialTheme(colorScheme = scheme) {
            VoiceRecorderContent(length(snapshot.elapsed), snapshot.message, snapshot.records.map {
                RecordingRow(it.id, it.name, length(it.duration))
            }, when {
                // Recording takes precedence over retry: while recording, the label stays "Stop &
                // save" even if a retry is pending.
                snapshot.recording -> "Stop & save"; retry.value -> "Retry save"; else -> "Record"
            }, !snapshot.busy && !leaving.value, !snapshot.recording && !snapshot.busy, canAttach,
                onRecord, onPlay, onAttach, onDelete, modifier.fillMaxSize(), style) { }
        }
    }

    private fun colorOf(attr: Int) = Color(MaterialColors.getColor(reference, attr))

    /**
     * Formats milliseconds as minutes:seconds, e.g. 125_000 gives "02:05". Minutes do not wrap at
     * 60, so 3_725_000 gives "62:05".
     */
    private fun length(ms: Long) = "%02d:%02d".format(ms / 60_000, ms / 1_000 % 60)
}
