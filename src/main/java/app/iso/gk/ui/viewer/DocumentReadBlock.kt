/*
 * Reads the document named by the activity's intent data, and fails when no URI is present.
 */
package app.iso.gk.ui.viewer

import app.iso.gk.model.MediaItemObj

class DocumentReadBlock(
    private val activity: PdfViewerActivity,
) {

    suspend fun run(): MediaItemObj = activity.readDocument(
        activity.intent.data ?: error("Missing document"),
    )
}
