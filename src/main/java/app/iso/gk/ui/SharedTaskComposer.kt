/*
 * Holds the Compose state for a task entry field and renders the shared TaskComposer control from
 * it, for hosts that call RenderContent inside their own composition. Public properties such as
 * text, error and enabled are snapshot state, so setting them from outside recomposes the control.
 * The on* callbacks carry user actions back out. Theme colors and text size are read once from a
 * reference TextView at construction and do not follow later theme changes.
 */
package app.iso.gk.ui

import android.content.Context
import android.widget.TextView
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Icon
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import app.iso.gk.R
import app.obvoto.shared.controls.TaskComposer
import com.google.android.material.color.MaterialColors

class SharedTaskComposer(c: Context) {
    var text by mutableStateOf("")
    var expanded by mutableStateOf(false)
    private var focus by mutableStateOf(false)
    /**
     * This is a counter rather than a flag: requestFocus bumps it on every call, so a repeated
     * request yields a new value even though focus stays true.
     */
    private var focusRequest by mutableIntStateOf(0)
    var error by mutableStateOf<String?>(null)
    var enabled by mutableStateOf(true)
    var onValue: (String) -> Unit = {}
    var onAdd: () -> Unit = {}
    var onAttach: () -> Unit = {}
    private val reference = TextView(c).apply { textSize = 18f }
    private val foreground = Color(reference.currentTextColor)
    private val primary = Color(MaterialColors.getColor(reference, R.attr.colorPrimary))

    fun requestFocus() {
        expanded = true
        focus = true
        focusRequest++
    }

    @Composable
    fun RenderContent() {
        MaterialTheme(
            colorScheme = lightColorScheme(
                primary = primary,
                onSurface = foreground,
                onSurfaceVariant = foreground
            )
        ) {
            val density = LocalDensity.current
            TaskComposer(
                value = text,
                onValue = {
                    text = it
                    error = null
                    onValue(it)
                },
                expanded = expanded,
                onAdd = { onAdd() },
                onAttach = { onAttach() },
                enabled = enabled,
                error = error,
                focus = focus,
                focusRequest = focusRequest,
                textStyle = TextStyle(
                    color = foreground,
                    fontSize = with(density) { reference.textSize.toSp() },
                    fontFamily = FontFamily(reference.typeface)
                ),
                addIcon = {},
                attachIcon = {
                    Icon(
                        painterResource(R.drawable.ic_attach),
                        null,
                        Modifier.size(24.dp),
                        primary
                    )
                }
            )
        }
    }
}
