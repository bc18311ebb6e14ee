/*
 * Three levels of destination-storage checking. read decodes them from two flags and ignores
 * atomicPublication when checkPublication is off, while requestFields encodes CREATE or ATOMIC
 * into a prepare request and rejects NONE.
 */
package app.iso.gk.sync

enum class SyncPublicationRequirement {
    NONE,
    CREATE,
    ATOMIC;

    fun requestFields(): Map<String, Any?> {
        require(this != NONE)
        return mapOf(
            "op" to "prepare",
            "checkPublication" to true,
            "atomicPublication" to (this == ATOMIC),
            "detail" to "Checking destination storage",
        )
    }

    companion object {
        fun read(flag: (String) -> Boolean): SyncPublicationRequirement = when {
            !flag("checkPublication") -> NONE
            flag("atomicPublication") -> ATOMIC
            else -> CREATE
        }
    }
}
