/*
 * Builds a Quick Send payload for a folder tree Uri through quickShareAndroidFolder.
 */
package app.iso.gk.ui

import android.net.Uri
import app.iso.gk.sync.QuickSend

suspend fun QuickSendActivity.sourceFolderPayload(tree: Uri): QuickSend.Payload =
    quickShareAndroidFolder(this, tree)
