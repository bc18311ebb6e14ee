package app.iso.gk.utils

import kotlinx.coroutines.CoroutineDispatcher

/** Shared dispatcher for deletes and their undo operations. */
object DeleteExecution { val dispatcher: CoroutineDispatcher = WorkCoordinator.prioritized(SharedAppWorkers.deletes) }
