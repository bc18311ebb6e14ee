package app.obvoto.shared.screens

/** What the document viewer can show of a file. */
sealed interface DocumentPreviewState {
    /** Still reading the file. */
    data object Loading : DocumentPreviewState

    /** Nothing can be shown. */
    data object Unavailable : DocumentPreviewState

    /** A ZIP archive, offered for extraction. */
    data object Archive : DocumentPreviewState

    /** Only another app can show it; [message] says why. */
    data class External(val message: String) : DocumentPreviewState

    /** Text read from the file; [previewLimitMessage] is set when only its beginning was read. */
    data class Readable(
        val text: String,
        val markdown: Boolean,
        val textOnlyWord: Boolean,
        val previewLimitMessage: String?,
    ) : DocumentPreviewState

    /** A spreadsheet's sheets. */
    data class Workbook(val sheets: List<WorkbookPreviewSheet>) : DocumentPreviewState
}
