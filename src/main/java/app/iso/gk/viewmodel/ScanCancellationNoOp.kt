package app.iso.gk.viewmodel

import kotlin.coroutines.CoroutineContext

// Cancellation callback for a resumed continuation; nothing needs releasing.
internal val ScanCancellationNoOp: (Throwable, Unit, CoroutineContext) -> Unit = { _, _, _ -> }
