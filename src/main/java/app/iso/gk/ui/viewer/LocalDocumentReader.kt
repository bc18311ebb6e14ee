/*
 * Turns a document opened by URI into a Preview. supports decides by file extension or MIME type;
 * read copies the stream, bounded by MAX_BYTES, inside the shared provider work. It then routes
 * the bytes by type: spreadsheets go to SpreadsheetPreview, binary Word goes through a temporary
 * cache file to an isolated session, DOCX is unzipped and its XML walked in memory, and anything
 * else is decoded as text by byte-order mark. Text results are cut to MAX_CHARS, and truncated
 * records whether anything was cut.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.util.Xml
import app.iso.gk.model.MediaItemObj
import org.xmlpull.v1.XmlPullParser
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale
import java.util.zip.ZipInputStream
import kotlin.text.Charsets

/** Reads local text, Word and spreadsheet documents into previews. */
object LocalDocumentReader {
    /**
     * read leaves text empty and fills sheets only on the spreadsheet path.
     */
    data class Preview(
        val text: String,
        val markdown: Boolean = false,
        val word: Boolean = false,
        val truncated: Boolean = false,
        val sheets: List<SpreadsheetPreview.Sheet>? = null
    )

    const val MAX_BYTES = 16 * 1024 * 1024 // Cap for read and unpacked document bytes.
    /**
     * The DOCX walk stops once its output exceeds this, so it can run one text chunk over; read
     * then trims and marks the preview truncated.
     */
    const val MAX_CHARS = 300_000

    /**
     * The extension is the text after the last dot, so "Notes.TXT" gives "txt"; a name without a
     * dot gives an empty extension and only the MIME type can match.
     */
    fun supports(item: MediaItemObj): Boolean {
        val extension = item.nameRaw.orEmpty().substringAfterLast('.', "").lowercase(Locale.ROOT)
        return setOf("txt", "md", "markdown", "doc", "docx", "xlsx").contains(extension) ||
            item.mimeType in setOf(
                "text/plain",
                "text/markdown",
                "application/msword",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            )
    }

    fun read(context: Context, item: MediaItemObj): Preview {
        val resolver = context.applicationContext.contentResolver
        val uri = requireNotNull(item.uri)
        // A null stream from the resolver becomes an error rather than an empty preview.
        val bytes = DocumentProviderWork.shared.run {
            resolver.openInputStream(uri)?.use { stream ->
                ByteArrayOutputStream().also { BoundedDocumentCopy.copy(stream, it, MAX_BYTES.toLong()) }.toByteArray()
            } ?: error("The file cannot be read. Check its location and access.")
        }
        val extension = item.nameRaw.orEmpty().substringAfterLast('.', "").lowercase(Locale.ROOT)
        // Spreadsheets are tested first, so their MIME type never reaches the Word checks below.
        if (extension == "xlsx" || item.mimeType == "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet") return Preview("", sheets = SpreadsheetPreview.read(bytes))
        val word = extension in setOf("doc", "docx") || item.mimeType?.contains("word") == true
        // Branch order matters: a "doc" name with a wordprocessingml MIME type is read as DOCX.
        // Bell characters in any result become tabs.
        val text = when {
            extension == "docx" || item.mimeType?.contains("wordprocessingml") == true -> docx(bytes)
            // Binary Word is read in an isolated session.
            extension == "doc" || item.mimeType == "application/msword" -> return readIsolatedWord(context, bytes)
            // UTF-16 decoding keeps the byte-order mark as U+FEFF, which removePrefix strips; text
            // without a mark is taken as UTF-8.
            bytes.size >= 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte() -> String(bytes, Charsets.UTF_16LE).removePrefix("\uFEFF")
            bytes.size >= 2 && bytes[0] == 0xFE.toByte() && bytes[1] == 0xFF.toByte() -> String(bytes, Charsets.UTF_16BE).removePrefix("\uFEFF")
            else -> String(bytes, Charsets.UTF_8).removePrefix("\uFEFF")
        }.replace('\u0007', '\t')
        // truncated compares the full decoded length, so a 300,001-character text keeps 300,000
        // and reports true.
        return Preview(
            text = text.take(MAX_CHARS),
            markdown = extension in setOf("md", "markdown") || item.mimeType == "text/markdown",
            word = word,
            truncated = text.length > MAX_CHARS
        )
    }

    private fun readIsolatedWord(context: Context, bytes: ByteArray): Preview {
        // The file lives in the cache directory and is deleted in finally, even when the session
        // throws.
        val input = File.createTempFile("word-preview-", ".doc", context.applicationContext.cacheDir)
        try {
            input.writeBytes(bytes)
            return IsolatedDocumentSession(context.applicationContext).use { session ->
                session.word(input)
            }
        } finally {
            input.delete()
        }
    }

    @Suppress("LoopWithTooManyJumpStatements")
    private fun docx(bytes: ByteArray): String {
        var total = 0L
        var entries = 0
        ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                // Counting happens before reading, so the 4097th entry fails regardless of its
                // size.
                require(++entries <= 4096) { "This Word document has too many archive entries to preview." }
                // Entries other than word/document.xml are still drained so their unpacked bytes
                // count toward total.
                val output = if (entry.name != "word/document.xml") null else ByteArrayOutputStream()
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val count = zip.read(buffer)
                    if (count < 0) break
                    // total sums decompressed bytes across all entries, capping the unpacked size
                    // rather than the archive size.
                    total += count
                    require(total <= MAX_BYTES) { "This Word document is too large to preview." }
                    output?.write(buffer, 0, count)
                }
                output?.let {
                    val xml = it.toString("UTF-8")
                    // Any DOCTYPE or ENTITY declaration, in any letter case, is refused before
                    // parsing.
                    require(!xml.contains("<!DOCTYPE", true) && !xml.contains("<!ENTITY", true)) { "Unsupported document XML." }
                    val parser = Xml.newPullParser().apply {
                        setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
                        setInput(xml.reader())
                    }
                    // The first word/document.xml ends the scan; later entries are never read.
                    return buildString {
                        var text = false
                        while (parser.eventType != XmlPullParser.END_DOCUMENT && length <= MAX_CHARS) {
                            when (parser.eventType) {
                                // With namespace processing, name is the local name, so w:t
                                // matches "t". Text is kept only inside t elements; a paragraph
                                // end adds a newline and a table cell end adds a tab.
                                XmlPullParser.START_TAG -> when (parser.name) { "t" -> text = true; "br" -> append('\n'); "tab" -> append('\t') }
                                XmlPullParser.TEXT -> if (text) append(parser.text)
                                XmlPullParser.END_TAG -> when (parser.name) { "t" -> text = false; "p" -> append('\n'); "tc" -> append('\t') }
                            }
                            parser.next()
                        }
                    }
                }
            }
        }
        // Reached only when the archive holds no word/document.xml entry.
        error("This Word document has no readable document content.")
    }
}
