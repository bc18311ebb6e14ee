package app.iso.gk.utils

import kotlinx.coroutines.CoroutineDispatcher

/** Prioritized dispatcher for transfer work. */
object TransferExecution {
    /**
     * Created on first access to the object. All transfer work shares this one dispatcher.
     */
    val dispatcher: CoroutineDispatcher = WorkCoordinator.prioritized(SharedAppWorkers.transfers)
}
