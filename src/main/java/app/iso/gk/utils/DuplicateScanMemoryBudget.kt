package app.iso.gk.utils

/** Stops a scan step before the heap runs out; the scan can then park and resume later. */
class DuplicateScanMemoryBudget {
    class Exhausted : RuntimeException("Not enough memory to continue the scan")

    fun check() {
        val runtime = Runtime.getRuntime()
        val used = runtime.totalMemory() - runtime.freeMemory()
        if (used.toDouble() / runtime.maxMemory() >= LIMIT) throw Exhausted()
    }

    private companion object {
        const val LIMIT = 0.9
    }
}
