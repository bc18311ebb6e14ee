/*
 * Shows sync transfer progress as a classic Android view by hosting a Compose SyncTransferProgress
 * inside a FrameLayout. Callers drive it only through bind, which writes a Compose state object
 * that the composition reads, so updates recompose without rebuilding the view. Text styles come
 * from TextViews that are never added to the layout; their theme-resolved colors and typefaces are
 * converted to Compose TextStyle. In compact mode a SyncDirectionView is embedded as the leading
 * slot.
 */
package app.iso.gk.ui

import android.content.Context
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.iso.gk.R
import app.iso.gk.ui.custom.SyncDirectionView
import app.obvoto.shared.screens.SyncTransferProgress
import app.obvoto.shared.screens.SyncTransferProgressState
import com.google.android.material.color.MaterialColors

class SharedSyncProgressView(
    context: Context,
    name: String?,
    compact: Boolean
) : FrameLayout(context) {

    /**
     * Starts inactive; SyncContent reads .value, so each assignment in bind triggers a
     * recomposition.
     */
    private val progress = mutableStateOf(SyncTransferProgressState(false))

    /**
     * Created only in compact mode; when it is null, SyncContent passes no leading content.
     */
    val direction: SyncDirectionView? = if (compact) SyncDirectionView(context) else null

    init {
        visibility = GONE
        tag = "sync.shared.progress"
        // These are set in sp, but textSize reads back in pixels, which toTextStyle converts back
        // to sp.
        val fileSizeReference = TextView(context).apply { textSize = 12f }
        val titleReference = TextView(context).apply { textSize = 14f }
        val primary = MaterialColors.getColor(this, R.attr.colorPrimary)
        direction?.setTextColor(primary)
        val content = ComposeView(context).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContent { SyncContent(fileSizeReference, primary, name, titleReference) }
        }
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    @Composable
    private fun SyncContent(
        fileSizeReference: TextView,
        primary: Int,
        title: String?,
        titleReference: TextView
    ) {
        val density = LocalDensity.current
        val attachment = direction?.let { view ->
            @Composable {
                AndroidView(
                    factory = { view },
                    modifier = Modifier
                        .padding(end = 6.dp)
                        .size(28.dp, 24.dp)
                )
            }
        }

        SyncTransferProgress(
            state = progress.value,
            textStyle = fileSizeReference.toTextStyle(density),
            activeColor = Color(primary),
            trackColor = Color(MaterialColors.compositeARGBWithAlpha(primary, 51)),
            modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
            name = title,
            titleStyle = titleReference.toTextStyle(density),
            leading = attachment
        )
    }

    /**
     * With density 2 and font scale 1, a 12sp reference reads 24px, and toSp yields 12.sp again.
     */
    private fun TextView.toTextStyle(density: Density): TextStyle = with(density) {
        TextStyle(
            color = Color(currentTextColor),
            fontSize = textSize.toSp(),
            fontFamily = FontFamily(typeface)
        )
    }

    internal fun bind(visible: Boolean, state: SyncTransferProgressState) {
        visibility = if (visible) VISIBLE else GONE
        // While the view is hidden the state is left untouched, so the last bound progress stays
        // in place until the next visible bind.
        if (visible) progress.value = state
    }
}
