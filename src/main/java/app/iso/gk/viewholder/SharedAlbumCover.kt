/*
 * Turns an album card's XML layout into a Compose-hosted cover. The preview grid, caption panel
 * and expand button are detached from the inflated layout, and the four slot layouts move into a
 * ThumbnailSlots view. A FrameLayout host takes the grid's place in its old parent and holds a
 * ComposeView. The ComposeView renders AlbumTileContent with the thumbnails and the optional
 * expand button as the cover, and sharedCaption as the caption. The count and showExpand
 * properties can be set at any time after construction; a showExpand change recomposes the cover.
 */
package app.iso.gk.viewholder

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.iso.gk.databinding.CardAlbumBinding
import app.obvoto.shared.controls.AlbumTileContent

@Suppress("LongParameterList")
@OptIn(ExperimentalComposeUiApi::class)
class SharedAlbumCover(
    b: CardAlbumBinding,
    // When true, the cover host passes touches back to the item View, except
    // touches that start on the visible expand button.
    private val passThroughTouches: Boolean = true,
    private val sharedCaption: @Composable () -> Unit,
) {
    private val thumbnails = ThumbnailSlots(b.root.context)
    private val compositionView = ComposeView(b.root.context)
    private val caption = b.albumInfoPanel
    private val expand = b.btnExpandMedia
    private val slots =
        listOf(
            b.layout1.root,
            b.layout2.root,
            b.layout3.root,
            b.layout4.root,
        )

    /**
     * Reads and writes go straight through to ThumbnailSlots; this class keeps no copy of the
     * value.
     */
    var count: Int
        get() = thumbnails.count
        set(value) {
            thumbnails.count = value
        }

    /**
     * Compose state, so the showExpand check in setContent sees each change. Setting it to false
     * drops the expand AndroidView from the cover on the next recomposition.
     */
    private var showExpandState by mutableStateOf(false)

    var showExpand: Boolean
        get() = showExpandState
        set(value) {
            showExpandState = value
        }

    init {
        val grid = b.albumPreviewGrid
        val previewHost = grid.parent as ViewGroup
        // The grid and the other views are detached here because a View can have only one parent.
        // Without this, the later addView and AndroidView calls would throw IllegalStateException.
        grid.removeAllViews()
        previewHost.removeView(grid)
        (caption.parent as ViewGroup).removeView(caption)
        (expand.parent as ViewGroup).removeView(expand)

        // Move the slot layouts out of the XML grid into ThumbnailSlots.
        slots.forEach { thumbnails.addView(it, ViewGroup.LayoutParams(-1, -1)) }

        // Host that only dispatches touch sequences starting on the expand button
        // when passing touches through; all others stay unhandled.
        val host =
            object : FrameLayout(b.root.context) {
                // Decided once per gesture, on ACTION_DOWN, and applied to every later event of
                // that gesture.
                private var routeExpand = false

                override fun dispatchTouchEvent(event: android.view.MotionEvent): Boolean {
                    // With pass-through off, the host acts as a normal FrameLayout and its
                    // children get every touch.
                    if (!passThroughTouches) return super.dispatchTouchEvent(event)
                    if (event.actionMasked == android.view.MotionEvent.ACTION_DOWN) {
                        val r = android.graphics.Rect()
                        // This is true only if the button is shown and some part of it is on
                        // screen. The raw touch point must also fall inside the button's global
                        // visible rect.
                        routeExpand =
                            showExpand &&
                            expand.getGlobalVisibleRect(r) &&
                            r.contains(event.rawX.toInt(), event.rawY.toInt())
                    }
                    // If the DOWN misses the button, this returns false without dispatching to
                    // children. The gesture is then left to the views behind and around the host,
                    // such as the item view. If the DOWN hits the button, the whole gesture goes
                    // to the normal dispatch.
                    val consumed = if (routeExpand) super.dispatchTouchEvent(event) else false
                    if (event.actionMasked == android.view.MotionEvent.ACTION_UP ||
                        event.actionMasked == android.view.MotionEvent.ACTION_CANCEL
                    ) {
                        // Clearing the flag on UP or CANCEL keeps a finished gesture from carrying
                        // its routing into the next one.
                        routeExpand = false
                    }
                    return consumed
                }
            }
        previewHost.addView(host, ViewGroup.LayoutParams(-1, -1))
        compositionView.id = View.generateViewId()
        // Disposes the composition when the view is detached from its window or released from a
        // RecyclerView pool. This suits a cover that lives in a recycled card.
        compositionView.setViewCompositionStrategy(
            ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool,
        )
        compositionView.setContent {
            AlbumTileContent(
                modifier = Modifier.fillMaxSize(),
                cover = {
                    AndroidView(
                        factory = { ctx ->
                            // Detach from any previous parent before handing it to AndroidView.
                            (thumbnails.parent as? ViewGroup)?.removeView(thumbnails)
                            thumbnails
                        },
                        modifier = Modifier.fillMaxSize(),
                    )
                    // Mount only while showExpand is true.
                    if (showExpand) {
                        AndroidView(
                            factory = { ctx ->
                                (expand.parent as? ViewGroup)?.removeView(expand)
                                expand
                            },
                            modifier = Modifier.size(36.dp).align(Alignment.TopEnd),
                        )
                    }
                },
                caption = {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .semantics { testTagsAsResourceId = true }
                            .testTag("album.caption"),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        sharedCaption()
                    }
                },
            )
        }
        // The ComposeView is added last, after its content and strategy are set.
        host.addView(compositionView, ViewGroup.LayoutParams(-1, -1))
    }
}
