/*
 * Holds one named workbook sheet for preview, as rows of cell text.
 */
package app.obvoto.shared.screens

data class WorkbookPreviewSheet(
    val name: String,
    val rows: List<List<String>>,
)
