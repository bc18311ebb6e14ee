package app.iso.gk.ui.offcanvas

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import app.iso.gk.R

/**
 * Stable cached singletons for the profiles sheet. `closeIcon` is the
 * 18dp close glyph (`ic_close`).
 */
internal object ProfilesSheetSingletons {
    /**
     * This close glyph is 18dp, smaller than the 24dp close glyphs in the other sheets.
     */
    val closeIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_close),
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }

    /**
     * The 24dp `ic_more` glyph, tinted with the theme's onSurface colour.
     */
    val moreIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_more),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = MaterialTheme.colorScheme.onSurface
        )
    }
}
