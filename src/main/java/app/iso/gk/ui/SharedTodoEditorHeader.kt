package app.iso.gk.ui

import android.content.Context
import android.graphics.Typeface
import android.widget.TextView
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import app.iso.gk.R
import app.obvoto.shared.controls.TodoEditorHeader

/**
 * Android implementation of the shared todo editor's header.
 */
class SharedTodoEditorHeader(
    c: Context,
    private val profile: String,
    private val onBack: () -> Unit,
    private val onRename: () -> Unit,
) {
    /**
     * Shown until text is first assigned.
     */
    private val title = mutableStateOf("Loading…")
    private val heading = TextView(c).apply {
        textSize = 21f
        // Passing the current typeface keeps its family and adds bold.
        setTypeface(typeface, Typeface.BOLD)
    }
    private val subtitle = TextView(c).apply { textSize = 12f }

    @Composable
    fun RenderContent() {
        val density = LocalDensity.current
        // Converts a TextView's colour, pixel size (back to sp via density) and typeface into a
        // Compose TextStyle.
        fun style(v: TextView) = TextStyle(
            color = Color(v.currentTextColor),
            fontSize = with(density) { v.textSize.toSp() },
            fontFamily = FontFamily(v.typeface),
        )

        TodoEditorHeader(
            title = title.value,
            profile = profile,
            onBack = onBack,
            onRename = onRename,
            titleStyle = style(heading),
            profileStyle = style(subtitle),
            backIcon = {
                Icon(
                    painter = painterResource(R.drawable.ic_go_back),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = Color(heading.currentTextColor),
                )
            },
        )
    }
    /**
     * Reads and writes the Compose state, so a write triggers recomposition.
     */
    var text: String
        get() = title.value
        set(value) { title.value = value }
    /**
     * Calls the rename callback directly without touching the rendered header.
     */
    fun performClick() = onRename()
}
