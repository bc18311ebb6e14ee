package app.iso.gk.sync

/** The peer's app is too old (or too new) for what this transfer needs; retrying another route cannot help. */
class SyncTransferCompatibilityException(message: String) : Exception(message)
