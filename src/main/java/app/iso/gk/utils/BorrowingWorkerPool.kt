/*
 * Runs work submitted under named roles on daemon threads that belong to each role, and lets an
 * idle thread take pending work from another role when `canBorrow` returns true. One monitor,
 * `lock`, guards the queues, active counts and flags. Workers wait on it, and enqueueing,
 * finishing a task, a thread exiting and `close` all notify it. Work flows from `executor(role)`
 * to `enqueue`, then to a worker's `pick`, and the task runs with `currentRole` set. After
 * `close`, workers keep draining what they can pick and exit once nothing is pickable.
 */
package app.iso.gk.utils

import java.util.ArrayDeque
import java.util.concurrent.AbstractExecutorService
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * Pool de hilos por servicio: cada servicio tiene sus propios hilos y, si `canBorrow` lo permite,
 * un hilo ocioso toma prestadas tareas pendientes de otros servicios.
 */
class BorrowingWorkerPool(
    private val roles: List<Role>,
    private val canBorrow: () -> Boolean = { true },
    private val onTask: (String, String, Boolean) -> Unit = { _, _, _ -> },
) : AutoCloseable {
    /** Define el numero de hilos, la concurrencia maxima y la prioridad de un servicio. */
    data class Role(val name: String, val workers: Int, val concurrency: Int, val priority: Int = 1)

    // `sequence` comes from one counter shared by all roles, so comparing it across queues orders
    // tasks by submission.
    private data class Task(val sequence: Long, val command: Runnable)

    private var closed = false
    private var liveWorkers = 0
    private var started = false

    private val lock = Object()
    private val queues: Map<String, ArrayDeque<Task>> = roles.associate { it.name to ArrayDeque<Task>() }
    // Counts the tasks from each role's queue that are running now, on home or borrowing threads;
    // `pick` keeps it below `concurrency`.
    private val active: MutableMap<String, Int> = roles.associate { it.name to 0 }.toMutableMap()
    private val sequence = AtomicLong()
    // Holds the role the running task was queued under, which can differ from the thread's home
    // role. It is unset outside task execution.
    private val currentRole = ThreadLocal<String>()
    private val workers = mutableListOf<Thread>()

    init {
        // Names must be unique because the queues and counters are keyed by name.
        require(roles.map { it.name }.distinct().size == roles.size)
        require(roles.all { it.workers > 0 && it.concurrency > 0 })
    }

    fun currentService(): String? = currentRole.get()

    /** Ejecutor que mantiene todo su trabajo logico en el servicio solicitado. */
    fun executor(role: String): ExecutorService {
        require(queues.containsKey(role))
        return object : AbstractExecutorService() {
            override fun execute(command: Runnable) {
                enqueue(role, command)
            }

            override fun shutdown() {
                throw UnsupportedOperationException("Process-owned shared pool")
            }

            override fun shutdownNow(): List<Runnable> {
                throw UnsupportedOperationException("Process-owned shared pool")
            }

            override fun isShutdown(): Boolean = synchronized(lock) { closed }

            // Terminated means closed and every started worker has left its loop.
            override fun isTerminated(): Boolean = synchronized(lock) { closed && liveWorkers == 0 }

            override fun awaitTermination(timeout: Long, unit: TimeUnit): Boolean {
                val deadline = System.nanoTime() + unit.toNanos(timeout)
                synchronized(lock) {
                    while (!isTerminated()) {
                        val remaining = deadline - System.nanoTime()
                        if (remaining <= 0L) return false
                        // The wait releases `lock`, and a worker's exit notification wakes it to
                        // recheck. Calling `isTerminated` inside the synchronized block is fine
                        // because monitors are reentrant.
                        TimeUnit.NANOSECONDS.timedWait(lock, remaining)
                    }
                    return true
                }
            }
        }
    }

    /** Ejecuta `work` en el servicio indicado y espera su resultado; dentro de un hilo del pool se ejecuta en linea. */
    fun <T> call(role: String, work: () -> T): T {
        // Inside a pool thread the work runs inline under whatever role is current, so a worker
        // never blocks waiting on a queue slot.
        if (currentRole.get() != null) return work()
        val future = executor(role).submit(Callable { work() })
        try {
            return future.get()
        } catch (e: ExecutionException) {
            // Rethrows the task's own exception instead of the wrapper.
            throw e.cause ?: e
        } catch (e: InterruptedException) {
            // `cancel(true)` interrupts the task if it is already running.
            future.cancel(true)
            Thread.currentThread().interrupt()
            throw e
        }
    }

    private fun enqueue(role: String, command: Runnable) {
        synchronized(lock) {
            if (closed) throw RejectedExecutionException("Pool closed")
            queues.getValue(role).addLast(Task(sequence.incrementAndGet(), command))
            // Los hilos se arrancan de forma perezosa con la primera tarea.
            if (!started) {
                started = true
                for (r in roles) {
                    for (i in 0 until r.workers) {
                        val thread = Thread({ loop(r.name) }, "obvoTo-${r.name}-${i + 1}")
                        thread.isDaemon = true
                        workers.add(thread)
                        // Counted before start, so `isTerminated` cannot see zero while threads
                        // are still launching.
                        liveWorkers++
                        thread.start()
                    }
                }
            }
            // Wakes idle workers at once; otherwise they would only notice the task at their next
            // 250 ms timeout.
            lock.notifyAll()
        }
    }

    /** Elige la siguiente tarea: primero la del propio servicio; si no, la del servicio elegible de mayor prioridad y tarea mas antigua. */
    private fun pick(home: String): Pair<Role, Task>? {
        // Called only while holding `lock`.
        val own = roles.first { it.name == home }
        fun eligible(role: Role) =
            queues.getValue(role.name).isNotEmpty() && active.getValue(role.name) < role.concurrency
        val role = if (eligible(own)) {
            own
        } else {
            if (!canBorrow()) return null
            // A lower priority number wins, and the oldest head task breaks ties. For example, A
            // (priority 1, head seq 9) beats B (priority 2, head seq 3).
            roles.filter { eligible(it) }
                .minWithOrNull(compareBy<Role> { it.priority }.thenBy { queues.getValue(it.name).first.sequence })
                ?: return null
        }
        // The slot is counted before removal so the concurrency cap includes this task.
        active[role.name] = active.getValue(role.name) + 1
        return role to queues.getValue(role.name).removeFirst()
    }

    private fun loop(home: String) {
        try {
            while (true) {
                val picked = synchronized(lock) {
                    var next = pick(home)
                    while (next == null && !closed) {
                        // The timed wait also rechecks `canBorrow`, whose answer can change
                        // without any notify.
                        lock.wait(250L)
                        next = pick(home)
                    }
                    next
                } ?: return
                val (role, task) = picked
                currentRole.set(role.name)
                try {
                    // Hook arguments are the home role, the task role and true at start or false
                    // at end. Hook failures are discarded.
                    runCatching { onTask(home, role.name, true) }
                    task.command.run()
                } catch (t: Throwable) {
                    // Task failures go to the default handler rather than killing the worker.
                    Thread.getDefaultUncaughtExceptionHandler()?.uncaughtException(Thread.currentThread(), t)
                } finally {
                    runCatching { onTask(home, role.name, false) }
                    currentRole.remove()
                    synchronized(lock) {
                        active[role.name] = active.getValue(role.name) - 1
                        lock.notifyAll()
                    }
                    // Clears any leftover interrupt, such as from `cancel(true)`, so the next
                    // `wait` does not throw.
                    Thread.interrupted()
                }
            }
        } finally {
            synchronized(lock) {
                liveWorkers--
                lock.notifyAll()
            }
        }
    }

    // Only stops new submissions. Queued tasks may still run, and threads are not joined.
    override fun close() {
        synchronized(lock) {
            closed = true
            lock.notifyAll()
        }
    }
}
