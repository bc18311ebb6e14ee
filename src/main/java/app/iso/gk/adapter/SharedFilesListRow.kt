/*
 * Wraps an already inflated album list card so that its thumbnail and name areas are shown inside
 * a Compose row instead of the XML layout. The constructor does all the work: it detaches the
 * existing thumbnail and label containers and the container that held them, then adds a
 * ComposeView that arranges them with BrowseListLayout. The thumbnail view is reused as is through
 * AndroidView, the label area shows the summary's content, and the actions' content sits in a
 * fixed trailing slot. Taps and long presses on the row are passed on to actionRoot, so its
 * existing click handlers still apply.
 */
package app.iso.gk.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.iso.gk.databinding.CardAlbumListBinding
import app.obvoto.shared.controls.BrowseListLayout

class SharedFilesListRow(
    private val binding: CardAlbumListBinding,
    private val actionRoot: View,
    private val summary: SharedFileEntrySummary,
    private val actions: SharedFilesActions,
) {
    /**
     * Captured from the binding before init detaches anything, because these parent containers are
     * the views that get moved.
     */
    private val thumbnailHost = binding.thumbnail.parent as ViewGroup
    private val labelHost = binding.txtName.parent as ViewGroup

    init {
        // Move the thumbnail and label views out of the inflated layout and host them inside a Compose row.
        val oldContent = thumbnailHost.parent as ViewGroup
        // Both hosts must lose their parent first: AndroidView attaches the thumbnail host itself,
        // and Android throws if a view that already has a parent is added again.
        oldContent.removeView(thumbnailHost)
        oldContent.removeView(labelHost)
        binding.root.removeView(oldContent)
        // Read in pixels from the label host's own layout params, and 0 when they are not margin
        // params. For example, 24 px at density 2 becomes 12 dp of end padding on the label box
        // below.
        val labelEnd = (labelHost.layoutParams as? ViewGroup.MarginLayoutParams)?.marginEnd ?: 0
        // Keeps start, top and bottom padding and sets end padding to 0, so the trailing actions
        // box can reach the row's end edge.
        binding.root.setPaddingRelative(
            binding.root.paddingStart,
            binding.root.paddingTop,
            0,
            binding.root.paddingBottom,
        )
        binding.root.addView(
            ComposeView(binding.root.context).apply {
                // Disposes the composition when the view leaves the window or its pool releases
                // it, so recycled rows do not keep stale compositions.
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
                setContent {
                    val labelEndDp = with(LocalDensity.current) { labelEnd.toDp() }
                    BrowseListLayout(
                        modifier = Modifier.fillMaxSize(),
                        onClick = { actionRoot.performClick() },
                        onLongClick = { actionRoot.performLongClick() },
                        thumbnail = {
                            AndroidView(
                                factory = { thumbnailHost },
                                modifier = Modifier.requiredSize(80.dp),
                            )
                        },
                        labels = { modifier ->
                            Box(
                                modifier = modifier.fillMaxHeight().padding(end = labelEndDp),
                                contentAlignment = Alignment.CenterStart,
                            ) { summary.Content() }
                        },
                        trailing = {
                            Box(
                                modifier = Modifier.width(92.dp).height(48.dp),
                                contentAlignment = Alignment.CenterEnd,
                            ) { actions.Content() }
                        },
                    )
                }
            },
            0,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
        )
    }
}
