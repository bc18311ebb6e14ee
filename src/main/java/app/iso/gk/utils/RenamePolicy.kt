/*
 * Checks user-entered file names and builds final names by adding an extension or a two-digit
 * sequence number.
 */
package app.iso.gk.utils

object RenamePolicy {
    fun isValid(name: String): Boolean =
        name.isNotBlank() &&
            name != "." &&
            name != ".." &&
            name.all { it != '/' && it != '\\' && it >= ' ' } &&
            name.encodeToByteArray().size <= 220

    fun validatedInput(input: String): String? = input.trim().takeIf(::isValid)

    fun fileName(base: String, original: String?, mimeExtension: String? = null, fullFileName: Boolean = false): String =
        if (fullFileName) {
            base
        } else {
            val extension =
                original?.substringAfterLast('.', "")
                    ?.takeIf { it.isNotBlank() }
                    ?: mimeExtension?.takeIf { it.isNotBlank() }.orEmpty()
            appendExtension(base, extension)
        }

    fun preserveExtension(base: String, original: String): String =
        appendExtension(base, original.substringAfterLast('.', ""))

    fun numbered(base: String, index: Int): String =
        "$base ${(index + 1).toString().padStart(2, '0')}"

    private fun appendExtension(base: String, extension: String): String =
        if (extension.isEmpty() || base.endsWith(".$extension", ignoreCase = true)) {
            base
        } else {
            "$base.$extension"
        }
}
