/*
 * Holds the album tile's selection tick as one lambda, created once with the object, so every
 * caller reuses the same instance.
 */
package app.iso.gk.ui.offcanvas

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import app.iso.gk.R

/**
 * Stable cached singletons for [AlbumCoverSheet]. The checked/unchecked
 * [Image] tile (`ic_select_checked` / `ic_select_unchecked`).
 */
internal object AlbumCoverSheetSingletons {
    /**
     * Padding comes before size, so the 28dp glyph sits inside a 6dp margin: 6 + 28 + 6 = 40dp per
     * side in all. No content description is set.
     */
    val selectionIndicator: @Composable (Boolean) -> Unit = { checked ->
        Image(
            painter = painterResource(
                if (checked) R.drawable.ic_select_checked else R.drawable.ic_select_unchecked
            ),
            contentDescription = null,
            modifier = Modifier
                .padding(6.dp)
                .size(28.dp)
        )
    }
}
