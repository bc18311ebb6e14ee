/*
 * Keeps the state for the shared FileStorageRow and renders it with fonts and colour taken from
 * the Android theme. The caller supplies a picker View, which is embedded inside the row through
 * AndroidView. The caller also supplies a callback that receives the chosen path. `text`,
 * `choices` and `selectedPath` are snapshot state, so updating them recomposes whatever
 * composition calls Content.
 */
package app.iso.gk.ui.mainnavigation

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.viewinterop.AndroidView
import app.iso.gk.R
import app.obvoto.shared.controls.FileStorageChoice
import app.obvoto.shared.controls.FileStorageRow
import com.google.android.material.color.MaterialColors

class SharedFileStorageRow(c: Context, button: View,
    private val select: (String) -> Unit){

    var text by mutableStateOf("FOLDERS")
    var choices by mutableStateOf(emptyList<FileStorageChoice>())
    var selectedPath by mutableStateOf<String?>(null)
    /**
     * setTextSize defaults to sp, so this yields 12 sp in pixels. Content converts it back to sp,
     * giving a 12 sp row label.
     */
    private val reference = TextView(c).apply { textSize = 12f }
    private val primary = Color(MaterialColors.getColor(reference,
        R.attr.colorPrimary))
    private val picker = button

    @Composable
    fun Content(){
        val density = LocalDensity.current
        val family = FontFamily(reference.typeface)
        FileStorageRow(text, TextStyle(color = primary,
            fontSize = with(density){ reference.textSize.toSp() }, fontFamily = family),
            choices = choices, selectedPath = selectedPath, onSelect = select) {
            // The factory returns the same picker instance every time. Because a View can have
            // only one parent, Content should be composed in only one place at a time.
            AndroidView(modifier = Modifier.fillMaxSize(), factory = { picker })
        }
    }
}
