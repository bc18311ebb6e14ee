/*
 * Classifies files into document kinds by MIME type or file extension, each kind carrying a filter
 * number, icon and label, and builds an SQL condition matching any of them.
 */
package app.iso.gk.utils

import app.iso.gk.R

enum class DocumentKind(val filter: Int, val icon: Int, val label: String, val extensions: Set<String>, val mimeTypes: Set<String>) {
    PDF(4, R.drawable.ic_file_pdf, "PDF", setOf("pdf"), setOf("application/pdf")),
    SPREADSHEET(5, R.drawable.ic_file_spreadsheet, "Excel", setOf("xls", "xlsx"), setOf("application/vnd.ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")),
    PRESENTATION(6, R.drawable.ic_file_presentation, "PowerPoint", setOf("ppt", "pptx"), setOf("application/vnd.ms-powerpoint", "application/vnd.openxmlformats-officedocument.presentationml.presentation")),
    TEXT(7, R.drawable.ic_file_text, "Text files", setOf("txt", "md", "markdown"), setOf("text/plain", "text/markdown")),
    WORD(8, R.drawable.ic_file_text, "Word", setOf("doc", "docx"), setOf("application/msword", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"));

    companion object {
        fun of(mime: String?, name: String?): DocumentKind? {
            // Parameters after ';' are dropped, so 'Text/Plain; charset=utf-8' becomes
            // 'text/plain'; a null MIME gives an empty type.
            val type = mime.orEmpty().substringBefore(';').trim().lowercase()
            // A name without a dot yields an empty extension, which no kind lists, while
            // 'Report.DOCX' gives 'docx'.
            val extension = name.orEmpty().substringAfterLast('.', "").lowercase()
            // Declaration order settles conflicts: a file typed text/plain but named a.pdf is PDF,
            // because PDF is checked first and its extension matches.
            return entries.firstOrNull { type in it.mimeTypes || extension in it.extensions }
        }
        /** SQL condition on the given MIME and name columns matching any known MIME type or extension. */
        fun selection(mime: String, name: String): String = entries.flatMap { kind ->
            kind.mimeTypes.map { "LOWER($mime) = '$it'" } + kind.extensions.map { "LOWER($name) LIKE '%.$it'" }
        }.joinToString(" OR ")
    }
}
