/*
 * Shows the current media item's name and details in the viewer's top bar, with a back button that
 * finishes the activity. bind writes the title and metadata into Compose state that Content reads,
 * so a composed header recomposes with the new text. Text sizes and typefaces are copied from two
 * TextViews that are never attached. The bar height follows the theme's action bar size but never
 * drops below 56dp.
 */
package app.iso.gk.ui.viewer

import android.app.Activity
import android.graphics.Typeface
import android.util.TypedValue
import android.widget.TextView

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import app.iso.gk.R
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.getSize
import app.obvoto.shared.controls.FileViewerHeader
import app.obvoto.shared.controls.ViewerIconButton

class DocumentMediaHeader(private val activity: Activity) {
    /**
     * This reads "File" until bind is first called.
     */
    private val title: MutableState<String> = mutableStateOf("File")
    private val metadata: MutableState<String> = mutableStateOf("")
    /** Off-screen text views whose text size and typeface the header's text styles copy. */
    private val titleReference = TextView(activity).apply {
        // textSize is set in sp, but the getter returns pixels, which Content converts back with
        // toSp. At density 2, 14f becomes 28px and then 14sp again.
        textSize = 14f; setTypeface(typeface, Typeface.BOLD)
    }
    private val metadataReference = TextView(activity).apply {
        textSize = 12f
    }
    /**
     * This is resolved once, in pixels. It is 0 when the theme lacks the attribute, which leaves
     * the 56dp minimum in effect.
     */
    private val actionBarSize = TypedValue().let { value ->
        if (activity.theme.resolveAttribute(R.attr.actionBarSize, value, true)) {
            TypedValue.complexToDimensionPixelSize(value.data, activity.resources.displayMetrics)
        } else 0
    }

    @Composable
    fun Content() {
        val density = LocalDensity.current
        FileViewerHeader(
            name = title.value,
            metadata = metadata.value,
            titleStyle = TextStyle(
                color = Color.White,
                fontSize = with(density) { titleReference.textSize.toSp() },
                fontFamily = FontFamily(titleReference.typeface)
            ),
            metadataStyle = TextStyle(
                color = colorResource(R.color.media_text_secondary),
                fontSize = with(density) { metadataReference.textSize.toSp() },
                fontFamily = FontFamily(metadataReference.typeface)
            ),
            modifier = Modifier
                .height(maxOf(56.dp, with(density) { actionBarSize.toDp() }))
                .background(colorResource(R.color.bg_media_toolbar))
                .padding(horizontal = 16.dp),
            back = {
                ViewerIconButton(
                    artwork = painterResource(R.drawable.ic_go_back),
                    description = "Back",
                    onClick = remember(activity) { activity::finish },
                    iconSize = 24.dp,
                    hoverColor = colorResource(R.color.media_hover),
                    rippleColor = colorResource(R.color.media_ripple)
                )
            }
        )
    }

    fun bind(item: MediaItemObj?, fallback: String = "File") {
        // The title prefers nameRaw, then name, and falls back to fallback when the item is null
        // or both names are null.
        title.value = item?.nameRaw ?: item?.name ?: fallback
        // A null item gives empty metadata. Otherwise the folder path (or folder name) and the
        // formatted size are joined by three spaces, and missing parts are dropped. A size of 0
        // leaves only the folder.
        metadata.value = item?.let {
            listOfNotNull(
                it.folderPath ?: it.folderName,
                it.size.takeIf { size -> size > 0 }?.getSize(activity)
            ).joinToString("   ")
        }.orEmpty()
    }
}
