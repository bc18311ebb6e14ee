package app.iso.gk.billing

import android.os.SystemClock
import app.iso.gk.sync.SyncDeviceCapacity
import java.io.Closeable
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The one Pro switch. Pro holds only while a published grant permits it: the Google Play grant
 * ([publish]) or the grant of the linked account ([publishLinked]). Before either arrives the app
 * is unpaid.
 */
object ProAccess {
    @Volatile private var purchased: ProGrant? = null
    @Volatile private var linked: ProGrant? = null
    private val observers = CopyOnWriteArrayList<() -> Unit>()

    private fun permitted(grant: ProGrant?) = grant?.permits(SystemClock.elapsedRealtime()) == true

    val active: Boolean get() = permitted(purchased) || linkedActive

    val linkedActive: Boolean get() = permitted(linked)

    /**
     * Seats of the permitting grants; the Play purchase is linked to the account, so the larger
     * count is taken rather than the sum. No permitting grant gives 0.
     */
    val verifiedSeatCount: Int
        get() = listOfNotNull(purchased, linked).filter(::permitted).maxOfOrNull { it.seatCount } ?: 0

    internal fun publish(grant: ProGrant) = update { purchased = grant }

    internal fun publishLinked(grant: ProGrant) = update { linked = grant }

    /** Observers run on the publishing thread, and only when the entitlement changed. */
    fun observe(listener: () -> Unit): Closeable {
        observers += listener
        return Closeable { observers -= listener }
    }

    fun deviceCapacityMessage(): String {
        val seats = verifiedSeatCount
        return "${if (seats == 1) "1 seat" else "$seats seats"} · up to ${SyncDeviceCapacity.limit(seats)} paired devices"
    }

    private fun update(change: () -> Unit) {
        val before = active to verifiedSeatCount
        synchronized(this) { change() }
        if (before != active to verifiedSeatCount) observers.forEach { it() }
    }
}
