/*
 * Builds an audio Print for one media item inside DecoderResources.decode: a SHA-256 hex digest of
 * the full file, a duration from metadata that falls back to media.duration, and a raw chromaprint
 * produced by FFmpeg. FFmpeg writes the print to a cache temp file, which is read back as unsigned
 * 32-bit values and always deleted. Null comes back when the uri is missing, the stream cannot
 * open, or FFmpeg fails.
 */
package app.iso.gk.utils

import android.content.Context
import android.media.MediaMetadataRetriever
import app.iso.gk.model.MediaItemObj
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegKitConfig
import com.arthenica.ffmpegkit.ReturnCode
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest

object AudioFingerprint {
    fun read(context: Context, media: MediaItemObj): VideoSimilarity.Print? = DecoderResources.decode {
        val uri = media.uri ?: return@decode null
        val digest = MessageDigest.getInstance("SHA-256")
        // Reads in 64 KiB blocks; when openInputStream returns null, read returns null.
        context.contentResolver.openInputStream(uri)?.use { input ->
            val buffer = ByteArray(65536)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        } ?: return@decode null
        // Two lowercase hex characters per byte, so 64 characters for SHA-256.
        val hash = digest.digest().joinToString("") { "%02x".format(it) }
        val metadata = MediaMetadataRetriever()
        val duration = try {
            metadata.setDataSource(context, uri)
            metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: media.duration
        } finally {
            metadata.release()
        }
        val print = File.createTempFile("audio-fingerprint-", ".raw", context.cacheDir)
        try {
            // File uris pass their path directly; other schemes go through a SAF read parameter.
            val input = if (uri.scheme == "file") requireNotNull(uri.path) else FFmpegKitConfig.getSafParameterForRead(context, uri)
            // Takes the first audio stream only, downmixed to mono 11025 Hz 16-bit PCM before
            // fingerprinting.
            val session = FFmpegKit.executeWithArguments(arrayOf(
                "-i", input, "-map", "0:a:0", "-vn", "-ac", "1", "-ar", "11025",
                "-c:a", "pcm_s16le", "-f", "chromaprint",
                "-fp_format", "raw", "-y", print.path,
            ))
            if (!ReturnCode.isSuccess(session.returnCode)) return@decode null
            val bytes = print.readBytes()
            // Each 4 bytes form one value, masked to unsigned; 1002 bytes give 250 values and the
            // trailing 2 bytes are ignored.
            val values = ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder())
            VideoSimilarity.Print(
                uri.toString(),
                duration,
                0,
                0,
                media.size,
                List(bytes.size / Int.SIZE_BYTES) { values.int.toLong() and 0xffff_ffffL },
                emptyList(),
                audio = true,
                digest = hash,
            )
        } finally {
            print.delete()
        }
    }
}
