package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * MediaTileContent is a layered Box composable for rendering a media tile with
 * stacked content slots: thumbnail (base), indicator (center), caption
 * (bottom-start overlay).
 *
 * Each slot is a @Composable BoxScope content lambda. No business logic, no
 * MediaItem or ViewModel references — this is a stateless layout composable.
 *
 * @param thumbnail Base slot — image content, fills the tile.
 * @param indicator Center slot — media type indicators (audio, video). Empty by default.
 * @param caption Bottom-start overlay slot — tile caption. Empty by default.
 * @param modifier Caller-supplied modifier for the outer Box.
 */
@Composable
fun MediaTileContent(
    modifier: Modifier = Modifier,
    thumbnail: @Composable BoxScope.() -> Unit,
    indicator: @Composable BoxScope.() -> Unit = {},
    caption: @Composable BoxScope.() -> Unit = {},
) {
    // Children draw in declaration order, so the caption paints over the indicator and both over
    // the thumbnail; reordering these Boxes changes the layering.
    Box(modifier = modifier) {
        // Base slot: thumbnail fills the tile
        Box(modifier = Modifier.matchParentSize()) {
            // matchParentSize does not size the outer Box, so the tile needs a size from modifier;
            // otherwise it wraps only indicator and caption.
            thumbnail()
        }

        // Center slot: indicator
        Box(modifier = Modifier.align(Alignment.Center)) {
            indicator()
        }

        // Bottom-start overlay slot: caption
        Box(modifier = Modifier.align(Alignment.BottomStart)) {
            caption()
        }
    }
}
