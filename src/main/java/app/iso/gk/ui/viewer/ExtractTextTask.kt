/*
 * Runs OCR on the content at one URI with the fragment's context.
 */
package app.iso.gk.ui.viewer

import android.net.Uri
import app.iso.gk.ocr.OcrExtractor

internal class ExtractTextTask(
    private val fragment: PaneMediaViewerFragment,
    private val uri: Uri
) {
    suspend operator fun invoke(): OcrExtractor.Result = OcrExtractor.extractText(fragment.requireContext(), uri)
}
