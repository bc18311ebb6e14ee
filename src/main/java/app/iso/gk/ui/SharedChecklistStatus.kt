/*
 * Holds the checklist summary, reminder text, message and settings flag as Compose state, which
 * two composables render inside a MaterialTheme. Assigning any public property from outside
 * Compose recomposes whichever of RenderStatus or RenderFeedback reads it. The colors and font
 * come once from a hidden TextView, and the callbacks are handed straight to the shared controls.
 */
package app.iso.gk.ui

import android.content.Context
import android.widget.TextView
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import app.iso.gk.R
import app.obvoto.shared.controls.ChecklistStatus
import app.obvoto.shared.controls.ToolFeedback
import com.google.android.material.color.MaterialColors

/**
 * Compose status row and feedback panel, styled from the defaults of a plain
 * 12sp TextView so they match the surrounding XML views.
 */
internal class SharedChecklistStatus(
    c: Context,
    private val onReminder: () -> Unit,
    private val onRemove: () -> Unit,
    private val onSettings: () -> Unit
) {
    /**
     * Backed by snapshot state, so a write made from outside Compose triggers recomposition of
     * every composable that read it.
     */
    var summary by mutableStateOf("")
    var reminder by mutableStateOf("Set reminder")
    var hasReminder by mutableStateOf(false)
    var message by mutableStateOf("")
    var showSettings by mutableStateOf(false)

    /**
     * Never attached to a window; only its theme-derived defaults are read. textSize is assigned
     * in sp but read back in pixels.
     */
    private val reference = TextView(c).apply { textSize = 12f }
    /**
     * Read once at construction, so later theme changes on the context are not picked up.
     */
    private val textColor = Color(reference.currentTextColor)
    private val primary = Color(MaterialColors.getColor(reference, R.attr.colorPrimary))

    @Composable
    fun RenderStatus() {
        MaterialTheme(colorScheme = lightColorScheme(primary = primary, onSurface = textColor)) {
            ChecklistStatus(
                summary,
                reminder,
                hasReminder,
                onReminder = onReminder,
                onRemove = onRemove,
                textStyle = style()
            )
        }
    }

    @Composable
    fun RenderFeedback() {
        MaterialTheme(colorScheme = lightColorScheme(primary = primary, onSurface = textColor)) {
            ToolFeedback(message, showSettings, onSettings, textStyle = style())
        }
    }

    /**
     * Converts the pixel size back to sp so the Compose text matches the reference view: at
     * density 2 and font scale 1, 24px becomes 12sp.
     */
    @Composable
    private fun style(): TextStyle =
        TextStyle(
            color = textColor,
            fontSize = with(LocalDensity.current) { reference.textSize.toSp() },
            fontFamily = FontFamily(reference.typeface)
        )
}
