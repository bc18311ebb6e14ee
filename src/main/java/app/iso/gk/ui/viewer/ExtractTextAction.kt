/*
 * Recognises text at a URI on a background dispatcher, then shows it in a bottom sheet or reports
 * that none was found. Errors become a message, and the extract button is re-enabled whatever the
 * outcome.
 */
package app.iso.gk.ui.viewer

import android.net.Uri
import app.iso.gk.R
import app.iso.gk.ocr.ExtractedTextBottomSheet
import app.iso.gk.utils.showMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ExtractTextAction(
    private val fragment: PaneMediaViewerFragment,
    private val uri: Uri
) {
    suspend operator fun invoke() {
        try {
            // Text extraction runs on the Default dispatcher.
            val result = withContext(Dispatchers.Default) {
                ExtractTextTask(fragment, uri).invoke()
            }
            if (result.isEmpty) {
                fragment.requireContext().showMessage(fragment.getString(R.string.ocr_no_text_found))
            } else {
                ExtractedTextBottomSheet.show(fragment.childFragmentManager, result.fullText, result.wordCount, result.characterCount)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            fragment.requireContext().showMessage(
                "Could not read text: ${error.localizedMessage ?: "Unknown error"}"
            )
        } finally {
            // ui may be null once the view is gone; the safe calls then do nothing.
            fragment.ui?.btnExtractText?.isEnabled = true
        }
    }
}
