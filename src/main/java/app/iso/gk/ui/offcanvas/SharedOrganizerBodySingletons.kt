package app.iso.gk.ui.offcanvas

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.iso.gk.utils.OperationThumbnail
import app.obvoto.shared.screens.OrganizerRuleCardState

/**
 * Stable cached singletons for [SharedOrganizerBody].
 */
internal object SharedOrganizerBodySingletons {
    /**
     * A rule's leading visual: a 48dp [OperationThumbnail] of the rule's
     * preview path. Shown only when the rule has a non-blank preview path
     * and the window is at least 520dp wide.
     */
    val ruleThumbnail: @Composable (OrganizerRuleCardState) -> Unit = { rule ->
        val previewPath = rule.previewPath
        val widthDp = LocalConfiguration.current.screenWidthDp.toFloat()
        if (!previewPath.isNullOrBlank() && widthDp >= 520f) {
            // Reached only for a non-blank preview path on a window at least 520dp wide. A 1080px
            // window at density 2.625 is about 411dp and shows nothing. A 1560px window at density
            // 3.0 is exactly 520dp and shows the thumbnail. Each update sets the width before
            // binding the path.
            AndroidView(
                factory = { ctx -> OperationThumbnail(ctx) },
                modifier = Modifier.size(48.dp),
                update = {
                    it.availableWidth(widthDp)
                    it.bind(previewPath)
                }
            )
        }
    }
}
