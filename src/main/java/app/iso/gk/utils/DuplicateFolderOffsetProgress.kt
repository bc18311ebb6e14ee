/*
 * Forwards progress shifted by a fixed offset: offset 200 and value 100 report 300.
 */
package app.iso.gk.utils

internal class DuplicateFolderOffsetProgress(
    private val progress: suspend (Int) -> Unit,
    private val offset: Int
) {
    suspend operator fun invoke(
        value: Int
    ) {
        progress(offset + value)
    }
}
