/*
 * Runs a loop that reads messages, names each one, and sends back either a reply or a rejection,
 * with all I/O supplied as callbacks. A persistent control connection accepts only ping, while
 * other connections end after ping or finish. Cancellation is always rethrown unchanged.
 */
package app.iso.gk.sync

import java.util.concurrent.CancellationException

object SyncReceiverSession {
    fun <Request, Reply> run(
        persistentControl: Boolean,
        active: () -> Boolean = { true },
        receive: () -> Request,
        operation: (Request) -> String,
        respond: (Request) -> Reply,
        rejected: (String, Exception) -> Reply,
        send: (Reply) -> Unit,
        keepAfterRejection: (String, Exception) -> Boolean = { _, _ -> false },
        finishAcknowledged: () -> Unit = {},
        chunkTransportFailure: (Exception) -> Unit = {}
    ) {
        // Declared outside the loop so the outer catch knows which operation was running; if
        // receive fails, it still holds the previous message's name.
        var operationName = ""
        while (true) {
            try {
                if (!active()) return
                val message = receive()
                operationName = operation(message)
                val reply = try {
                    if (persistentControl && operationName != "ping") {
                        throw IllegalArgumentException("Control connection only accepts status messages")
                    }
                    respond(message)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    send(rejected(operationName, error))
                    // After the rejection is sent, a non-control connection keeps reading only for
                    // applyMarks or when keepAfterRejection agrees; otherwise the session ends.
                    if (!persistentControl && (
                            operationName == "applyMarks" ||
                                keepAfterRejection(operationName, error)
                        )
                    ) {
                        continue
                    }
                    return
                }
                send(reply)
                if (operationName == "finish") {
                    finishAcknowledged()
                    return
                }
                // On a data connection, a ping is a one-shot probe that ends the session; on the
                // control connection, pings keep the loop alive.
                if (operationName == "ping" && !persistentControl) return
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // This also catches failures from sending a rejection, so chunk transport errors
                // are reported before being rethrown.
                if (!persistentControl && SyncTransferRetry.isChunkOperation(operationName)) {
                    chunkTransportFailure(error)
                }
                throw error
            }
        }
    }
}
