package app.iso.gk.sync

enum class SyncTransferDirection {
    SEND, RECEIVE;

    companion object {
        fun from(state: SyncActivity.State): SyncTransferDirection =
            entries.firstOrNull { it.name.equals(state.transferDirection, true) } ?: if (state.incoming) RECEIVE else SEND
    }
}
