/*
 * Turns an image at a Uri into recognized text using one shared ML Kit recognizer. The image is
 * loaded on the IO dispatcher. The recognizer's asynchronous task is then bridged into the
 * suspending call, and its output is copied into plain Result and Block values that hold only
 * text, boxes and line strings.
 */
package app.iso.gk.ocr

import android.content.Context
import android.graphics.Rect
import android.net.Uri
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Extracts text from a single image using ML Kit on-device OCR
 * with the default Latin-script recognizer.
 */
object OcrExtractor {

    /**
     * Created on first use and then reused by every later call.
     */
    private val recognizer: TextRecognizer by lazy {
        TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    }

    data class Result(
        val fullText: String,
        val blocks: List<Block>
    ) {
        val isEmpty: Boolean get() = fullText.isBlank()
        /**
         * Blank text returns 0 because splitting an empty string gives one empty element.
         * Otherwise "  a  b\nc " trims to "a  b\nc", which splits on runs of whitespace into 3
         * words.
         */
        val wordCount: Int get() = if (isEmpty) 0 else fullText.trim().split(Regex("\\s+")).size
        val characterCount: Int get() = fullText.length
    }

    data class Block(
        val text: String,
        val boundingBox: Rect?,
        val lines: List<String>
    )

    /**
     * Run OCR on [uri] and return the recognized text, or throw if
     * recognition fails. Loading the image and recognition run on
     * Dispatchers.IO.
     */
    suspend fun extractText(context: Context, uri: Uri): Result = withContext(Dispatchers.IO) {
        /**
         * Throws here, before recognition starts, if the Uri cannot be opened or decoded as an
         * image.
         */
        val image = InputImage.fromFilePath(context, uri)

        suspendCancellableCoroutine { cont ->
            recognizer.process(image)
                .addOnSuccessListener { visionText ->
                    if (!cont.isActive) return@addOnSuccessListener
                    // Reached only while the coroutine is still active, so a result that arrives
                    // after cancellation is dropped. The shown code does not stop the recognition
                    // task itself.
                    cont.resume(
                        Result(
                            fullText = visionText.text,
                            blocks = visionText.textBlocks.map { block ->
                                Block(
                                    text = block.text,
                                    boundingBox = block.boundingBox,
                                    lines = block.lines.map { it.text }
                                )
                            }
                        )
                    )
                }
                .addOnFailureListener { e ->
                    if (!cont.isActive) return@addOnFailureListener
                    // The recognizer's failure is thrown to the caller of extractText.
                    cont.resumeWithException(e)
                }
        }
    }
}
