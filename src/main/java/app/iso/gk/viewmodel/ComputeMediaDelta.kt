/*
 * Computes the MediaStore changes since the previous items, passing the identity-check skip flag
 * straight through.
 */
package app.iso.gk.viewmodel

import android.app.Application
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.MediaStoreDelta

suspend fun computeMediaDelta(
    context: Application,
    previous: List<MediaItemObj>,
    maySkipIdentityCheck: Boolean,
): MediaStoreDelta.Result =
    MediaStoreDelta.changes(context, previous, maySkipIdentityCheck)
