/*
 * Pending-recycle failure whose message is the localized metadata-recovery string, wrapping the
 * cause.
 */
package app.iso.gk.utils

import android.content.Context
import app.iso.gk.R

class RecycleMetadataPendingException(
    context: Context,
    cause: Exception,
) : RecycleOperationPendingException(context.getString(R.string.recycle_metadata_recovery_pending), cause)
