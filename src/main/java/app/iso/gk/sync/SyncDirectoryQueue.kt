/*
 * Hands out directory paths in ascending string order from a binary min-heap that starts with the
 * root "". Each next() sets the current directory. discover() must then be given that directory's
 * direct children, which are checked against it. A pending set stops the same path being queued
 * twice. Both visits and queued paths are capped at 50000.
 */
package app.iso.gk.sync

class SyncDirectoryQueue(
    private val options: SyncOptions,
    private val validDirectory: (String) -> Boolean = { true },
) {
    data class Batch(val path: String, val number: Int) {
        fun label(rootName: String): String = "Folder $number${path.ifEmpty { rootName }}"
    }

    // Seeded with the empty root path, so the first batch is always the root.
    private val heap = mutableListOf("")
    private val pending = mutableSetOf("")
    private lateinit var current: String
    private var visited = 0

    // Counts directories already handed out plus those still queued.
    val discoveredCount: Int get() = visited + pending.size

    fun hasNext(): Boolean = heap.isNotEmpty()

    // Takes the heap minimum, moves the last element to the top and sifts it down toward the
    // smaller child. With heap [a, b, c], "a" is returned and "c" settles under "b".
    fun next(): Batch {
        require(visited < maxDirectories) { "Too many folder batches" }
        current = heap.first()
        pending -= current
        val last = heap.removeAt(heap.lastIndex)
        if (heap.isNotEmpty()) {
            var index = 0
            while (true) {
                val child = index * 2 + 1
                if (child >= heap.size) break
                val next = if (child + 1 < heap.size && heap[child + 1] < heap[child]) child + 1 else child
                if (last <= heap[next]) break
                heap[index] = heap[next]
                index = next
            }
            heap[index] = last
        }
        // Batch numbers start at 1 and match the visit count.
        return Batch(current, ++visited)
    }

    // Throws if called before next(), because current is still uninitialized.
    fun discover(children: Sequence<String>) {
        for (child in children) {
            require(SyncDirectoryBatches.direct(child, current) && validDirectory(child)) { "Invalid folder batch" }
            // Excluded directories and paths already queued are skipped without error.
            if (options.includesDirectory(child) && child !in pending) {
                require(pending.size < maxDirectories) { "Too many folder batches" }
                pending += child
                // Sift the new path up the min-heap.
                var index = heap.size
                heap += child
                while (index > 0) {
                    val parent = (index - 1) / 2
                    if (heap[parent] <= child) break
                    heap[index] = heap[parent]
                    index = parent
                }
                heap[index] = child
            }
        }
    }

    private companion object {
        const val maxDirectories = 50000
    }
}
