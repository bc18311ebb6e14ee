/*
 * Shows a document preview as one scrolling column whose contents depend on which
 * DocumentPreviewState variant is passed in. DocumentPreviewBody picks what each state draws and
 * hands it to DocumentPreviewColumn, which applies the caller's modifier, the scrolling, the
 * padding and the spacing. Action buttons appear only when their callback is non-null. Workbook
 * sheets are drawn by the caller-supplied workbook slot, which draws nothing by default.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.obvoto.shared.controls.DocumentTextContent

/**
 * Callers choose the styles and paddings; the two optional callbacks decide whether the Extract
 * ZIP and Open With buttons exist at all.
 */
@Composable
fun DocumentPreviewBody(
    state: DocumentPreviewState,
    textStyle: TextStyle,
    detailStyle: TextStyle,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    wordNoticePadding: PaddingValues = PaddingValues(top = 12.dp, bottom = 4.dp),
    onOpenWith: (() -> Unit)? = null,
    onExtract: (() -> Unit)? = null,
    workbook: @Composable (List<WorkbookPreviewSheet>) -> Unit = { }
) {
    DocumentPreviewColumn(
        modifier = modifier,
        contentPadding = contentPadding
    ) {
        when (state) {
            DocumentPreviewState.Loading -> {
                BasicText(
                    text = "Opening file…",
                    style = detailStyle
                )
            }

            // Unavailable draws nothing, so only the content padding remains.
            DocumentPreviewState.Unavailable -> Unit

            DocumentPreviewState.Archive -> {
                if (onExtract != null) PreviewAction(label = "Extract ZIP", onClick = onExtract)
            }

            is DocumentPreviewState.External -> {
                // Text is passed with scrollable = false, so the enclosing column provides the
                // only vertical scroll.
                DocumentTextContent(
                    text = state.message,
                    style = textStyle,
                    scrollable = false
                )
                if (onOpenWith != null) PreviewAction(label = "Open With", onClick = onOpenWith)
            }

            is DocumentPreviewState.Readable -> {
                DocumentTextContent(
                    text = state.text,
                    style = textStyle,
                    markdown = state.markdown,
                    scrollable = false
                )
                // The notice for text-only Word files has its own padding, 12dp above and 4dp
                // below by default, added to the column's 12dp spacing.
                if (state.textOnlyWord) {
                    BasicText(
                        text = "Text view · Original page layout and embedded images are not shown.",
                        modifier = Modifier.padding(wordNoticePadding),
                        style = detailStyle.copy(fontSize = 12.sp)
                    )
                }
                // A limit message is drawn only when one is set; a null value adds no element and
                // no spacing.
                state.previewLimitMessage?.let {
                    BasicText(text = it, style = detailStyle)
                }
            }

            is DocumentPreviewState.Workbook -> workbook(state.sheets)
        }
    }
}

/**
 * Full-width button with a minimum height of 48dp.
 */
@Composable
private fun PreviewAction(
    label: String,
    onClick: () -> Unit
) {
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp),
        content = { Text(label) }
    )
}

// Scrolling column the preview states are drawn in, 12dp apart.
@Composable
private fun DocumentPreviewColumn(
    modifier: Modifier,
    contentPadding: PaddingValues,
    content: @Composable ColumnScope.() -> Unit
) {
    // Padding is applied after verticalScroll, so it scrolls with the content instead of staying
    // fixed at the edges.
    Column(
        modifier = modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(contentPadding),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content
    )
}
