package app.iso.gk.utils

import kotlinx.coroutines.coroutineScope

/** Runs [block] inside its own coroutine scope. */
internal suspend fun <T> withAdmission(block: suspend () -> T): T = coroutineScope { block() }
