/*
 * Decides whether automation may run from which of move and copy are enabled, and cleans
 * destination paths.
 */
package app.iso.gk.utils

object TransferAutomationPolicy {
    fun allows(copy: Boolean?, moveEnabled: Boolean, copyEnabled: Boolean): Boolean = when (copy) {
        true -> copyEnabled
        false -> moveEnabled
        null -> moveEnabled || copyEnabled
    }

    /**
     * Keeps only absolute paths, strips trailing slashes, drops what becomes empty (so "/" alone
     * is removed), then removes duplicates.
     */
    fun destinations(paths: Collection<String>): List<String> =
        paths.filter { it.startsWith("/") }.map { it.trimEnd('/') }
            .filter(String::isNotEmpty).distinct()
}
