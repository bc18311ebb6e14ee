/*
 * Reads an XLSX workbook held in a byte array into named sheets of cell-text rows, working
 * entirely in memory. The single read call first unpacks only the workbook, relationship,
 * shared-string and worksheet entries as UTF-8 strings. It then parses them in a fixed order:
 * shared strings, relationship ids to paths, the workbook's sheet list, and finally each listed
 * worksheet. Later stages depend on earlier ones: string cells index into the shared-string list,
 * and worksheets are found through the relationship map. The size caps are checked with require,
 * so exceeding one throws IllegalArgumentException instead of returning partial data.
 */
package app.iso.gk.ui.viewer

import android.util.Xml
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.StringReader
import java.util.zip.ZipInputStream
import org.xmlpull.v1.XmlPullParser

/**
 * Pure-Kotlin XLSX text reader — extracts sheets as lists of cell-text
 * rows via the platform's [android.util.Xml] pull parser.
 *
 * Handles the minimal OOXML surface needed for a text preview:
 *   • `xl/workbook.xml`       — sheet names + sheet refs.
 *   • `xl/_rels/workbook.xml.rels` — rId → worksheet path mapping.
 *   • `xl/sharedStrings.xml`  — string-index → literal text.
 *   • `xl/worksheets/sheetN.xml` — row/col cell text.
 *
 * Formulas are not evaluated — we emit the raw `<v>` (computed value)
 * child text directly. DateTime cells render as serial numbers.
 */
object SpreadsheetPreview {
    /** One sheet's name + its rows of cell text. */
    data class Sheet(val name: String, val rows: List<List<String>>)

    /**
     * Apart from MAX_CELL_CHARS, which silently truncates text, reaching any of these caps aborts
     * the whole read.
     */
    private const val MAX_ARCHIVE_ENTRIES = 4_096
    private const val MAX_ARCHIVE_BYTES = 32 * 1024 * 1024
    private const val MAX_SHEETS = 256
    private const val MAX_TOTAL_ROWS = 50_000
    private const val MAX_TOTAL_CELLS = 50_000
    private const val MAX_COLUMNS = 256
    private const val MAX_STRINGS = 50_000
    private const val MAX_CELL_CHARS = 4_096

    /**
     * Sheets come back in workbook order. A sheet whose relationship id is missing from the rels
     * map is dropped. A missing workbook.xml, or a listed worksheet absent from the archive,
     * throws IllegalStateException through error.
     */
    fun read(bytes: ByteArray): List<Sheet> {
        // First pass: pull the needed parts out of the zip into memory.
        val files = mutableMapOf<String, String>()
        var totalEntries = 0
        // This counts the decompressed bytes of every entry, kept or not, so skipped parts still
        // use up the 32 MiB budget.
        var totalBytes = 0
        ZipInputStream(ByteArrayInputStream(bytes)).use { zis ->
            while (true) {
                val entry = zis.nextEntry ?: break
                totalEntries++
                require(totalEntries <= MAX_ARCHIVE_ENTRIES) { "Workbook exceeds the archive-entry preview limit" }
                // Only these parts are buffered. Other entries are still drained so their size is
                // counted.
                val keep =
                    entry.name == "xl/workbook.xml" ||
                        entry.name == "xl/_rels/workbook.xml.rels" ||
                        entry.name == "xl/sharedStrings.xml" ||
                        Regex("xl/worksheets/sheet[0-9]+\\.xml").matches(entry.name)
                val out = ByteArrayOutputStream()
                val buf = ByteArray(8192)
                while (true) {
                    val n = zis.read(buf)
                    if (n < 0) break
                    totalBytes += n
                    require(totalBytes <= MAX_ARCHIVE_BYTES) { "Workbook exceeds the preview limit" }
                    if (keep) out.write(buf, 0, n)
                }
                // A repeated entry name replaces the content stored earlier.
                if (keep) files[entry.name] = out.toString("UTF-8")
            }
        }

        // Shared-string table — text tokens are referenced by index from
        // string-typed cells in the workbook.
        val strings = mutableListOf<String>()
        // Each si element becomes one list entry in document order, so a cell index n means the
        // n-th si. Text from every t inside an si is concatenated, which merges rich-text runs.
        files["xl/sharedStrings.xml"]?.let { xml ->
            val parser = readParser(xml)
            val buf = StringBuilder()
            while (parser.eventType != XmlPullParser.END_DOCUMENT) {
                when (parser.eventType) {
                    XmlPullParser.START_TAG -> {
                        // For rPh, phonetic runs are consumed up to their own closing tag, so
                        // their t children never reach the buffer.
                        when (parser.name) {
                            "si" -> buf.setLength(0)

                            "rPh" -> while (!(parser.next() == XmlPullParser.END_TAG && parser.name == "rPh")) {}

                            "t" -> buf.append(parser.nextText())
                        }
                    }

                    XmlPullParser.END_TAG ->
                        if (parser.name == "si") {
                            // The check runs before adding, so at most 50,000 strings are stored.
                            require(strings.size < MAX_STRINGS) { "Workbook exceeds the shared-string preview limit" }
                            strings.add(buf.toString().take(MAX_CELL_CHARS))
                        }
                }
                parser.next()
            }
        }

        // Workbook rels → relationship id to worksheet path.
        val rels = mutableMapOf<String, String>()
        // External targets and chartsheet relationships are left out, so sheets pointing at them
        // are dropped later.
        files["xl/_rels/workbook.xml.rels"]?.let { xml ->
            val parser = readParser(xml)
            while (parser.eventType != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType == XmlPullParser.START_TAG &&
                    parser.name == "Relationship" &&
                    parser.getAttributeValue(null, "TargetMode") != "External" &&
                    parser.getAttributeValue(null, "Type")?.endsWith("/chartsheet") != true
                ) {
                    val target = parser.getAttributeValue(null, "Target").orEmpty()
                    val id = parser.getAttributeValue(null, "Id")
                    // Absolute targets lose the leading slash, and relative ones are resolved
                    // under xl/. For example, "/xl/worksheets/sheet1.xml" and
                    // "./worksheets/sheet1.xml" both become "xl/worksheets/sheet1.xml", matching
                    // the zip entry names kept above.
                    rels[id] = when {
                        target.startsWith('/') -> target.removePrefix("/")
                        else -> "xl/${target.removePrefix("./")}"
                    }
                }
                parser.next()
            }
        }

        // Workbook → ordered list of (sheetName, worksheetPath)
        val ordered = mutableListOf<Pair<String, String>>()
        val wbFile =
            files["xl/workbook.xml"]
                ?: error("No workbook content")
        val p = readParser(wbFile)
        while (p.eventType != XmlPullParser.END_DOCUMENT) {
            if (p.eventType == XmlPullParser.START_TAG && p.name == "sheet") {
                // With namespace processing on, attribute names are local, so the prefixed r:id is
                // found as "id" whatever its prefix.
                val attrIdx = (0 until p.attributeCount).firstOrNull {
                    p.getAttributeName(it) == "id"
                }
                val rid = attrIdx?.let { p.getAttributeValue(it) }
                // If there is no id attribute, rid is null and the lookup finds nothing, so the
                // sheet is skipped.
                val path = rels[rid]
                if (path != null) {
                    require(ordered.size < MAX_SHEETS) { "Workbook exceeds the sheet preview limit" }
                    ordered.add(p.getAttributeValue(null, "name") to path)
                }
            }
            p.next()
        }

        // Sheet rows → list of cell text.
        var remainingCells = MAX_TOTAL_CELLS
        // Both budgets are shared by all sheets, which makes the row and cell caps workbook-wide.
        var remainingRows = MAX_TOTAL_ROWS
        return ordered.map { (name, path) ->
            val xml = files[path] ?: error("Missing worksheet")
            val parser = readParser(xml)
            val rows = mutableListOf<List<String>>()
            var cur = mutableListOf<String>()
            var cellType = ""
            var cellValue = StringBuilder()
            var col = 0
            // OOXML uses 1-based column letters (A..Z, AA..IV) in the
            // `r` attribute of `<c>` cells. Translate to a 0-based
            // integer so empty cells in the middle of a row are preserved
            // (blank cells may have no `<c>` element at all).
            fun colNumber(ref: String): Int {
                var n = 0
                for (ch in ref) {
                    if (!ch.isLetter()) break
                    // This reads the letters as a bijective base-26 number. For "AB": 1, then
                    // 1*26+2 = 28, returned as 27.
                    n = n * 26 + (ch.uppercaseChar() - 'A' + 1)
                }
                return n - 1
            }
            while (parser.eventType != XmlPullParser.END_DOCUMENT) {
                when (parser.eventType) {
                    XmlPullParser.START_TAG -> {
                        when (parser.name) {
                            "row" -> {
                                // The post-decrement tests the old value, so exactly
                                // MAX_TOTAL_ROWS rows pass.
                                require(remainingRows-- > 0) { "Workbook exceeds the row preview limit" }
                                cur = mutableListOf()
                            }
                            "c" -> {
                                require(remainingCells-- > 0) { "Workbook exceeds 50,000-cell preview limit" }
                                // Cells without a t attribute get an empty type and fall through
                                // to the raw-text branch below.
                                cellType = parser.getAttributeValue(null, "t") ?: ""
                                cellValue = StringBuilder()
                                val rRef = parser.getAttributeValue(null, "r").orEmpty()
                                val letters = rRef.takeWhile { it.isLetter() }
                                // At most two ASCII letters are accepted, which allows up to ZZ
                                // (column 701). The column cap below then narrows this to 0..255,
                                // for example "IV" gives 255.
                                require(
                                    letters.length <= 2 &&
                                        letters.all { it.uppercaseChar() in 'A'..'Z' }
                                ) { "Invalid worksheet column" }
                                // A cell without a reference is placed right after the cells
                                // already in the row. For example, "C5" gives column 2.
                                col = if (letters.isEmpty()) cur.size else colNumber(letters)
                                require(col in 0..<MAX_COLUMNS) { "Worksheet exceeds 256-column preview limit" }
                            }
                            "t", "v" -> cellValue.append(parser.nextText())
                        }
                    }
                    XmlPullParser.END_TAG ->
                        when (parser.name) {
                            "c" -> {
                                // Pad with empties so `[A, _, C]` renders
                                // with the B column blank instead of
                                // collapsing to `[A, C]`.
                                while (cur.size <= col) cur.add("")
                                // s resolves a shared-string index, and a missing or non-numeric
                                // index yields an empty string. b maps "1" to TRUE and anything
                                // else to FALSE. Other types, including inline t text, stay as
                                // written.
                                val text =
                                    when (cellType) {
                                        "s" -> strings.getOrNull(cellValue.toString().toIntOrNull() ?: -1) ?: ""
                                        "b" -> if (cellValue.toString() == "1") "TRUE" else "FALSE"
                                        else -> cellValue.toString()
                                    }
                                // A later cell with the same column overwrites the earlier one.
                                cur[col] = text.take(MAX_CELL_CHARS)
                            }
                            "row" -> rows.add(cur.toList())
                        }
                }
                parser.next()
            }
            Sheet(name, rows)
        }
    }

    /**
     * Any text containing a DOCTYPE or ENTITY marker is rejected before parsing with
     * IllegalArgumentException. Namespace processing makes the tag and attribute names seen by
     * read local names.
     */
    private fun readParser(xml: String): XmlPullParser {
        require(!xml.contains("<!DOCTYPE", ignoreCase = true) &&
            !xml.contains("<!ENTITY", ignoreCase = true))
        val parser = Xml.newPullParser()
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
        parser.setInput(StringReader(xml))
        return parser
    }
}
