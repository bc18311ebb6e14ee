/*
 * Turns the locally read document into a preview state. When the read result has sheets, each one
 * becomes a workbook sheet with its name and rows; otherwise the text, markdown and word content
 * become a readable state.
 */
package app.iso.gk.ui.viewer

import app.iso.gk.model.MediaItemObj
import app.obvoto.shared.screens.DocumentPreviewState
import app.obvoto.shared.screens.WorkbookPreviewSheet

class DocumentPreviewLoader(
    private val activity: PdfViewerActivity,
    private val item: MediaItemObj,
) {

    suspend fun run(): DocumentPreviewState {
        val text = LocalDocumentReader.read(activity, item)
        return text.sheets?.let {
            DocumentPreviewState.Workbook(
                it.map { sheet ->
                    WorkbookPreviewSheet(sheet.name, sheet.rows)
                },
            )
        } ?: DocumentPreviewState.Readable(
            text.text,
            text.markdown,
            text.word,
            if (text.truncated) {
                "Showing the beginning of this large document. Open With displays the full file."
            } else {
                // A document that was read in full gets no notice.
                null
            },
        )
    }
}
