/*
 * Limits how many blocks run at once, admitting waiting threads by priority under a capacity read
 * from the supplied function on each check. Waiters poll every 50 ms and leave on cancellation or
 * interruption. The admitted thread keeps a reference-counted reservation in a ThreadLocal, so
 * nested run calls skip the queue and retainCurrent can keep the slot held after the block
 * returns.
 */
package app.iso.gk.utils

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class DecoderWorkGate(private val capacity: () -> Int) {

    private data class Waiter(val priority: Int)

    /**
     * Starts with one reference owned by run. Each retainCurrent adds one, and release runs when
     * the count reaches 0.
     */
    private class Reservation(val release: () -> Unit) {
        val references = AtomicInteger(1)

        fun lease() = Lease {
            if (references.decrementAndGet() == 0) {
                release()
            }
        }
    }

    class Lease(private val release: () -> Unit) : AutoCloseable {
        private val closed = AtomicBoolean()

        override fun close() {
            // A second close is a no-op, so a lease never decrements twice.
            if (closed.compareAndSet(false, true)) {
                release()
            }
        }
    }

    private val lock = Object()
    private val waiting = ArrayList<Waiter>()
    private val current = ThreadLocal<Reservation>()
    private var active = 0

    val waitingCount: Int get() = synchronized(lock) { waiting.size }
    val activeCount: Int get() = synchronized(lock) { active }

    fun retainCurrent(): Lease? {
        val reservation = current.get() ?: return null
        reservation.references.incrementAndGet()
        return reservation.lease()
    }

    fun <T> run(priority: Int = 0,
                checkCancelled: () -> Unit = {},
                block: () -> T): T {
        // This thread already holds a slot: run without queueing again.
        if (current.get() != null) {
            // A nested call does not increase active.
            checkCancelled()
            return block()
        }
        val waiter = Waiter(priority)
        synchronized(lock) {
            waiting += waiter
            try {
                while (true) {
                    checkCancelled()
                    if (Thread.currentThread().isInterrupted) {
                        throw InterruptedException()
                    }
                    // Ties go to the earliest added waiter: with priorities [0, 4, 4], the first 4
                    // is chosen.
                    val next = waiting.maxByOrNull(Waiter::priority)
                    // Capacity 0 or below is treated as 1, so work always progresses.
                    if (active < capacity().coerceAtLeast(1) && next === waiter) {
                        active++
                        waiting.remove(waiter)
                        break
                    }
                    // The timed wait notices cancellation, interruption and capacity changes that
                    // come without a notify.
                    lock.wait(50)
                }
            } catch (error: Throwable) {
                waiting.removeAll { it === waiter }
                // Waking others lets the next waiter become the highest priority.
                lock.notifyAll()
                throw error
            }
        }
        val reservation = Reservation {
            synchronized(lock) {
                active--
                lock.notifyAll()
            }
        }
        current.set(reservation)
        try {
            checkCancelled()
            return block()
        } finally {
            // Cleared before the lease closes, so later runs on this thread queue normally while
            // retained leases still hold the slot.
            current.remove()
            reservation.lease().close()
        }
    }
}
