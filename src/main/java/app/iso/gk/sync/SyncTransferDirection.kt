/*
 * Resolves a transfer's direction: the state's transferDirection name is matched ignoring case;
 * otherwise an incoming state means RECEIVE.
 */
package app.iso.gk.sync

enum class SyncTransferDirection {
    SEND, RECEIVE;

    val label: String get() = if (this == SEND) "Sending" else "Receiving"

    companion object {
        fun from(state: SyncActivity.State): SyncTransferDirection =
            entries.firstOrNull { it.name.equals(state.transferDirection, true) } ?: if (state.incoming) RECEIVE else SEND
    }
}
