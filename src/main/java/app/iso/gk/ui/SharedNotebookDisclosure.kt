package app.iso.gk.ui

import android.content.Context
import android.widget.TextView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import app.obvoto.shared.controls.NotebookDisclosure

/**
 * Adaptador del [app.obvoto.shared.controls.NotebookDisclosure] compartido para un
 * host de `android.view`.
 */
class SharedNotebookDisclosure(
    c: Context,
    private val label: String,
    initial: Boolean,
    /** Se llama cada vez que el usuario cambia el valor, con el valor nuevo. */
    private val onExpanded: (Boolean) -> Unit,
) {
    /**
     * Holds `initial` until the first toggle. [onExpanded] is not called for it.
     */
    private val expandedState = mutableStateOf(initial)

    /** Estado actual del despliegue. */
    var expanded: Boolean
        get() = expandedState.value
        /**
         * Private, so after construction only the toggle changes the value.
         */
        private set(v) { expandedState.value = v }

    // Vista de referencia para el color, el tamaño y la tipografía del texto.
    private val reference = TextView(c).apply { textSize = 13f }

    @Composable
    fun RenderContent() {
        // Alterna el estado y avisa a [onExpanded].
        val toggle = remember(this) {
            {
                // Flipped before the call so [onExpanded] receives the new value.
                this.expanded = !this.expanded
                this.onExpanded(this.expanded)
            }
        }
        NotebookDisclosure(
            label = label,
            expanded = expanded,
            onToggle = toggle,
            textStyle = TextStyle(
                color = Color(reference.currentTextColor),
                fontSize = with(LocalDensity.current) { reference.textSize.toSp() },
                fontFamily = FontFamily(reference.typeface),
            ),
        )
    }
}
