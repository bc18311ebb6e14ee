/*
 * Builds and reads pairing QR codes and checks the invitation keys they carry. Generation turns
 * text into a black-and-white bitmap. Decoding accepts a bitmap, an image URI or a camera frame;
 * the URI path and the camera fallback both end in decodeQrFromBitmap, which tries several
 * binarizer strategies in turn. extractDeviceKey cuts the PREFIX-marked token out of decoded text
 * and accepts it only if isValidInvitationKey finds the expected fields in its Base64-decoded
 * JSON. shareQrCode writes a bitmap to the cache and hands it to a system share chooser.
 */
package app.iso.gk.utils

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.camera.core.ImageProxy
import androidx.core.content.FileProvider
import app.iso.gk.sync.SyncPairing
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.BitMatrix
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.io.File
import java.io.FileOutputStream
import java.util.Base64
import java.util.EnumMap
import kotlin.math.max

object QrCodeUtils {
    /**
     * Marker that starts every invitation key; everything after it is Base64 of a JSON object.
     */
    const val PREFIX = "JGS2:"

    /**
     * Generate a QR code with black modules on a white background.
     * Returns null if encoding fails.
     */
    fun generateQrBitmap(content: String, sizePx: Int = 600): Bitmap? = runCatching {
        // MARGIN is the quiet zone in modules, and error correction level M lets a partly damaged
        // or blurred code still decode.
        val hints = EnumMap<EncodeHintType, Any>(EncodeHintType::class.java).apply {
            put(EncodeHintType.CHARACTER_SET, "UTF-8")
            put(EncodeHintType.MARGIN, 4)
            put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M)
        }
        val bits: BitMatrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, sizePx, sizePx, hints)
        val width = bits.width
        val height = bits.height
        // The pixel array is row-major, so pixel (x, y) sits at y * width + x, matching what
        // createBitmap expects.
        val pixels = IntArray(width * height)
        for (y in 0 until height) {
            val offset = y * width
            for (x in 0 until width) {
                pixels[offset + x] = if (bits[x, y]) Color.BLACK else Color.WHITE
            }
        }
        Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }.getOrNull()

    fun decodeQrFromBitmap(bitmap: Bitmap): String? {
        // Images larger than 1200 px on either side are scaled down before decoding.
        val source = if (bitmap.width <= 1200 && bitmap.height <= 1200) {
            bitmap
        } else {
            // The longer side is scaled to exactly 1200, keeping the aspect ratio: a 2400x1800
            // image becomes 1200x900.
            val scale = 1200f / max(bitmap.width, bitmap.height)
            val scaledWidth = (bitmap.width * scale).toInt().coerceAtLeast(1)
            val scaledHeight = (bitmap.height * scale).toInt().coerceAtLeast(1)
            Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true)
        }
        val width = source.width
        val height = source.height
        val luminance = IntArray(width * height)
        // getPixels fills ARGB ints; RGBLuminanceSource turns them into grey levels.
        source.getPixels(luminance, 0, width, 0, 0, width, height)
        val luminanceSource = RGBLuminanceSource(width, height, luminance)
        val hints = EnumMap<DecodeHintType, Any>(DecodeHintType::class.java).apply {
            put(DecodeHintType.POSSIBLE_FORMATS, listOf(BarcodeFormat.QR_CODE))
            put(DecodeHintType.TRY_HARDER, true)
            put(DecodeHintType.CHARACTER_SET, "UTF-8")
        }
        val reader = MultiFormatReader().apply { setHints(hints) }

        // Each attempt returns from the function on success; a failure falls through to the next
        // strategy.
        runCatching {
            return reader.decodeWithState(
                BinaryBitmap(HybridBinarizer(luminanceSource))
            ).text
        }
        // The global histogram binarizer copes better with some evenly lit images where the hybrid
        // one fails.
        runCatching {
            return reader.decodeWithState(
                BinaryBitmap(GlobalHistogramBinarizer(luminanceSource))
            ).text
        }
        // Inverted luminance handles light modules on a dark background.
        runCatching {
            return reader.decodeWithState(
                BinaryBitmap(HybridBinarizer(luminanceSource.invert()))
            ).text
        }
        // PURE_BARCODE assumes the image holds only the code with no surroundings, such as a saved
        // generated QR image.
        return try {
            QRCodeReader().decode(
                BinaryBitmap(HybridBinarizer(luminanceSource)),
                mapOf(
                    DecodeHintType.PURE_BARCODE to true,
                    DecodeHintType.CHARACTER_SET to "UTF-8"
                )
            ).text
        } catch (e: ReaderException) {
            null
        }
    }

    fun decodeQrFromUri(context: Context, uri: Uri): String? = runCatching {
        // The first pass reads only the dimensions, so no pixels are allocated; the stream is then
        // spent and the second decode opens a new one.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }

        var sampleSize = 1
        val largest = max(bounds.outWidth, bounds.outHeight)
        // The sample size doubles until the longer side fits in 1600: for 5000 px, 5000 → 2500 →
        // 1250 gives a sample size of 4.
        while (largest / sampleSize > 1600) sampleSize *= 2

        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        val bitmap = context.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, options)
        } ?: return null
        decodeQrFromBitmap(bitmap)
    }.getOrNull()

    fun decodeQrFromImageProxy(imageProxy: ImageProxy): String? = runCatching {
        val plane = imageProxy.planes[0]
        // Only the Y (luminance) plane is used, which is all a QR decoder needs.
        val yData = ByteArray(plane.buffer.remaining()).also { plane.buffer.get(it) }
        val source = PlanarYUVLuminanceSource(
            yData,
            plane.rowStride,
            imageProxy.height,
            0,
            0,
            imageProxy.width,
            imageProxy.height,
            false
        )
        val hints = EnumMap<DecodeHintType, Any>(DecodeHintType::class.java).apply {
            put(DecodeHintType.POSSIBLE_FORMATS, listOf(BarcodeFormat.QR_CODE))
            put(DecodeHintType.CHARACTER_SET, "UTF-8")
        }
        val reader = MultiFormatReader().apply { setHints(hints) }
        runCatching {
            return reader.decodeWithState(BinaryBitmap(HybridBinarizer(source))).text
        }
        // If the upright frame fails, the frame is rotated by a quarter turn and tried once more;
        // a failure there throws into the getOrElse fallback.
        val rotated = rotateCounterClockwise(source)
        return reader.decodeWithState(BinaryBitmap(HybridBinarizer(rotated))).text
    }.getOrElse {
        // As a last resort the whole frame is converted to a bitmap and put through the
        // multi-strategy bitmap decoder.
        runCatching { decodeQrFromBitmap(imageProxy.toBitmap()) }.getOrNull()
    }

    private fun rotateCounterClockwise(source: PlanarYUVLuminanceSource): PlanarYUVLuminanceSource {
        val width = source.width
        val height = source.height
        val matrix = source.matrix
        val rotated = ByteArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                // Pixel (x, y) moves to row width-1-x, column y of an image height wide: with
                // width 4 and height 2, (0, 0) lands at index 6, row 3 column 0.
                rotated[(width - 1 - x) * height + y] = matrix[y * width + x]
            }
        }
        // Width and height swap, so the result is height wide and width tall.
        return PlanarYUVLuminanceSource(rotated, height, width, 0, 0, height, width, false)
    }

    fun extractDeviceKey(rawText: String?): String? {
        if (rawText.isNullOrBlank()) return null
        val normalized = rawText.trim()
        val markerIndex = normalized.indexOf(PREFIX)
        if (markerIndex < 0) return null

        val afterPrefix = normalized.substring(markerIndex)
        // The token ends at the first whitespace, quote, &, ? or #, so a key inside a URL or
        // quoted text is cut out cleanly.
        val stopAt = afterPrefix.indexOfAny(charArrayOf(' ', '\t', '\n', '\r', '"', '\'', '&', '?', '#'))
        val candidate = if (stopAt > 0) afterPrefix.substring(0, stopAt) else afterPrefix
        return candidate.takeIf(::isValidInvitationKey)
    }

    fun isValidInvitationKey(key: String?): Boolean {
        // Keys over 4096 characters are rejected before any decoding is done.
        if (key.isNullOrBlank() || !key.startsWith(PREFIX) || key.length > 4096) return false
        val json = decodeKeyJson(key) ?: return false
        // Only the presence of the two field names is checked; the JSON is not parsed.
        return json.contains("\"senderDeviceId\"") && json.contains("\"key\"")
    }

    fun decodeKeyJson(key: String): String? {
        if (!key.startsWith(PREFIX)) return null
        val encoded = key.substring(PREFIX.length)
        // The URL-safe alphabet is tried first; if it throws, the standard alphabet with + and /
        // is tried, and null means neither decoded.
        return runCatching {
            String(Base64.getUrlDecoder().decode(encoded), Charsets.UTF_8)
        }.recoverCatching {
            String(Base64.getDecoder().decode(encoded), Charsets.UTF_8)
        }.getOrNull()
    }

    fun shareQrCode(context: Context, bitmap: Bitmap, invitationKey: String? = null) {
        try {
            val cacheDir = File(context.cacheDir, "shared-documents").apply { mkdirs() }
            // A fixed file name means each share overwrites the previous image.
            val shareFile = File(cacheDir, "obvoto_pairing_qr.png")
            FileOutputStream(shareFile).use { out ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            }

            // The authority must match a FileProvider declared as package name plus ".files", or
            // this call throws and the error message is shown.
            val shareUri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.files",
                shareFile
            )

            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, shareUri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // ClipData carries the URI so the read-permission grant reaches whichever app is
                // picked in the chooser.
                clipData = ClipData.newUri(
                    context.contentResolver,
                    "obvoTo Pairing QR Code",
                    shareUri
                )
                if (!invitationKey.isNullOrBlank()) {
                    // If the name cannot be derived from the key, "Device" is used instead.
                    val invitationName = runCatching { SyncPairing.invitationName(invitationKey) }.getOrDefault("Device")
                    putExtra(Intent.EXTRA_SUBJECT, "obvoTo Pairing Invitation ($invitationName)")
                    putExtra(Intent.EXTRA_TEXT, "Scan or choose this QR code in obvoTo to pair with $invitationName.\n\nPairing key:\n$invitationKey")
                }
            }

            context.startActivity(
                Intent.createChooser(shareIntent, "Share Pairing QR Code").apply {
                    // NEW_TASK lets the chooser start from a context that is not an activity.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            )
        } catch (e: Exception) {
            context.showMessage("Could not share QR code: ${e.message}")
        }
    }
}
