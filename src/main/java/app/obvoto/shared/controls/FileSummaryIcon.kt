package app.obvoto.shared.controls

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Default icon of a file summary part: the metadata icon for [name]. */
@Composable
internal fun FileSummaryIcon(name: String) = MetadataMaterialIcon(name)

/**
 * Default inline icon of a metadata part. The parts' icon keys belong to the caller, which passes
 * its own icon; without one every part gets the same neutral info mark, sized to its text slot.
 */
@Composable
internal fun MetadataMaterialIcon(@Suppress("UNUSED_PARAMETER") name: String) {
    Icon(Icons.Outlined.Info, contentDescription = null, modifier = Modifier.fillMaxSize())
}
