/*
 * Loads the activity's document and renders it at the given width. It reads the document details
 * if needed, copies the PDF locally, opens an isolated session and then renders.
 */
package app.iso.gk.ui.viewer

class DocumentRenderTask(
    private val activity: PdfViewerActivity,
    private val width: Int,
) : Runnable {

    override fun run() {
        try {
            val source = activity.document?.uri ?: activity.intent.data
                ?: error("Missing document")
            if (activity.document == null) activity.document = activity.readDocument(source)
            val local = DocumentProviderFiles.copyPdf(
                activity.applicationContext,
                source,
            )
            // The activity may close while the copy runs, so the copy is deleted rather than kept
            // as the cache.
            if (activity.closed) {
                local.delete()
                return
            }
            activity.cached = local
            activity.renderer = IsolatedDocumentSession(activity.applicationContext)
            if (activity.closed) {
                activity.renderer?.close()
                local.delete()
                return
            }
            activity.render(width)
        } catch (cause: Exception) {
            // Any failure drops the cached copy before the error is shown.
            activity.cached?.delete()
            activity.cached = null
            activity.showError(cause.message)
        }
    }
}
