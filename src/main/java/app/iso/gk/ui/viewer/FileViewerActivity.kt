package app.iso.gk.ui.viewer

/** Generic document viewer built on the PDF viewer with PDF rendering turned off. */
class FileViewerActivity : PdfViewerActivity() {
    /**
     * Reuses the PDF viewer's screen for other document types with PDF rendering off.
     */
    override val rendersPdf = false
}
