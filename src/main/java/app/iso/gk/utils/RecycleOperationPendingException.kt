/*
 * Base I/O failure for a recycle operation awaiting recovery, keeping its cause.
 */
package app.iso.gk.utils

import java.io.IOException

open class RecycleOperationPendingException(
    message: String,
    cause: Exception,
) : IOException(message, cause)
