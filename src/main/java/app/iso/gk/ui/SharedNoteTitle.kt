package app.iso.gk.ui

import android.content.Context
import android.widget.TextView
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import app.iso.gk.R
import app.obvoto.shared.controls.NoteTitleInput
import com.google.android.material.color.MaterialColors

/**
 * Adaptador del [app.obvoto.shared.controls.NoteTitleInput] compartido (título de la
 * nota) para un host de `android.view`.
 *
 *  - [getView]: la superficie `ComposeView`, creada bajo demanda.
 *  - [getText]/[setText]: el texto actual. Cada cambio entrega además su valor a
 *    través de [onValue].
 *  - [isEnabled]: habilita o deshabilita la entrada.
 *  - [clearFocus]: suelta el foco de la entrada.
 */
class SharedNoteTitle(
    private val c: Context,
    private val label: String,
) {
    // `ComposeView` diferido, bajo demanda.
    val view: ComposeView by lazy {
        ComposeView(c).apply {
            tag = "shared.note.title"
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent { RenderContent() }
            // Set only once `view` is first read, so until then [clearFocus] has no view to clear.
            standaloneView = this
        }
    }
    /**
     * Its `null` initializer runs at construction, before the lazy block can run, so it never
     * overwrites the view the block stores.
     */
    private var standaloneView: ComposeView? = null

    // Gestor de foco de la composición en vigor (se actualiza durante la composición de
    // [RenderContent]). [clearFocus] se apoya sobre él.
    internal var focusManager: FocusManager? = null

    // Vista de referencia de la que salen el color del texto, el color primario del
    // tema, el tamaño y la tipografía.
    private val reference = TextView(c).apply {
        textSize = 22f
        setTypeface(typeface, android.graphics.Typeface.BOLD)
    }
    /**
     * Both colors are read once at construction and reused by every composition.
     */
    private val foreground = Color(reference.currentTextColor)
    private val primary = Color(
        MaterialColors.getColor(reference, R.attr.colorPrimary)
    )

    private val textState = mutableStateOf("")
    private fun setText(s: String) { textState.value = s }

    val text: String get() = textState.value

    /**
     * The input starts disabled until [isEnabled] is set.
     */
    private val isEnabledState = mutableStateOf(false)
    var isEnabled: Boolean
        get() = isEnabledState.value
        set(v) { isEnabledState.value = v }

    /**
     * Suelta el foco de la entrada de texto: el del `ComposeView` propio, si existe,
     * y el del [FocusManager] registrado.
     */
    fun clearFocus() {
        standaloneView?.clearFocus()
        focusManager?.clearFocus()
    }

    /**
     * Fija el texto; `null` cuenta como texto vacío. Si el valor cambia, se entrega
     * también a [onValue].
     */
    fun setText(value: CharSequence?) {
        val newText = value?.toString().orEmpty()
        // Setting the same text does nothing, so [onValue] fires only on real changes.
        if (text != newText) {
            setText(newText)
            onValue(newText)
        }
    }

    /**
     * Recibe cada nuevo valor del texto.
     */
    var onValue: (String) -> Unit = {}

    @Composable
    fun RenderContent() {
        // Registra el gestor de foco de esta composición mientras esté vigente.
        val focusManager = LocalFocusManager.current
        // Keyed on the manager: when it changes, the old effect is disposed before the new one
        // registers.
        DisposableEffect(focusManager) {
            this@SharedNoteTitle.focusManager = focusManager
            onDispose {
                // Solo lo borra si no lo ha reemplazado otro gestor.
                if (this@SharedNoteTitle.focusManager === focusManager) {
                    this@SharedNoteTitle.focusManager = null
                }
            }
        }
        MaterialTheme(
            colorScheme = lightColorScheme(
                primary = primary,
                onSurface = foreground,
                onSurfaceVariant = foreground,
            )
        ) {
            NoteTitleInput(
                value = text,
                onValue = remember(this) { { it: String -> setText(it as CharSequence) } },
                label = label,
                enabled = isEnabled,
                textStyle = TextStyle(
                    color = foreground,
                    fontSize = with(LocalDensity.current) { reference.textSize.toSp() },
                    fontFamily = FontFamily(reference.typeface),
                ),
            )
        }
    }
}
