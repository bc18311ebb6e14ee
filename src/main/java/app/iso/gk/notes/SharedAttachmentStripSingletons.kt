/*
 * Holds one shared composable lambda that draws an attachment thumbnail.
 */
package app.iso.gk.notes

import androidx.compose.runtime.Composable

internal object SharedAttachmentStripSingletons {
    val lambda: @Composable (NoteAttachment) -> Unit = { item ->
        NoteAttachmentThumbnail(item)
    }
}
