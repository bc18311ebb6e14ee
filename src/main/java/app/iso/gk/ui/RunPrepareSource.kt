/*
 * Runs the given suspending block in the caller's coroutine and returns its payload.
 */
package app.iso.gk.ui

import app.iso.gk.sync.QuickSend

suspend fun runPrepareSource(work: suspend () -> QuickSend.Payload): QuickSend.Payload = work()
