/*
 * Holds the names of a directory's child folders and a file count, converted from loosely typed
 * values.
 */
package app.iso.gk.sync

data class SyncDirectoryInventory(
    val children: List<String> = emptyList(),
    val files: Int = 0,
) {
    companion object {
        /**
         * Any child that is not a String fails with "Invalid folder batch". A null count becomes
         * 0, and other counts are clamped to 0..Int.MAX_VALUE.
         */
        fun read(children: List<Any?>, count: Long?): SyncDirectoryInventory = SyncDirectoryInventory(
            children = children.map { (it as? String) ?: error("Invalid folder batch") },
            files = (count?.coerceIn(0, Int.MAX_VALUE.toLong())?.toInt() ?: 0),
        )
    }
}
