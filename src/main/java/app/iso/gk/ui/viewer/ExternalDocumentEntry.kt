/*
 * Maps an incoming ACTION_VIEW or ACTION_EDIT intent to an explicit intent for one of the app's
 * viewers or editors, or returns null to reject it. Only content URIs with a MIME type that name
 * another app's provider are accepted.
 */
package app.iso.gk.ui.viewer

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import app.iso.gk.ui.edit.PhotoEditActivity
import app.iso.gk.ui.edit.VideoEditActivity
import java.util.Locale

internal object ExternalDocumentEntry {
    fun target(context: Context, incoming: Intent): Intent? {
        if (incoming.action != Intent.ACTION_VIEW && incoming.action != Intent.ACTION_EDIT) return null
        val data = incoming.data ?: return null
        if (data.scheme != ContentResolver.SCHEME_CONTENT) return null
        val authority = data.authority?.takeIf { it.isNotBlank() } ?: return null
        // Authorities containing '@' and URIs carrying a fragment are refused.
        if (authority.contains('@') || data.fragment != null) return null
        // Collects this app's own provider authorities; a single provider may list several,
        // separated by ';'. A URI naming any of them, compared case-insensitively, is rejected.
        val own = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS)
            .providers.orEmpty().flatMap { (it.authority ?: "").split(';') }
        if (own.any { it.equals(authority, true) }) return null
        val mime = incoming.type?.lowercase(Locale.ROOT) ?: return null
        // Edit requests accept only images and videos. View requests with an unmatched type fall
        // through to the generic file viewer.
        val viewer: Class<*> = when {
            incoming.action == Intent.ACTION_EDIT -> when {
                mime.startsWith("image/") -> PhotoEditActivity::class.java
                mime.startsWith("video/") -> VideoEditActivity::class.java
                else -> return null
            }
            mime.startsWith("image/") || mime.startsWith("video/") -> VideoPlayerActivity::class.java
            mime.startsWith("audio/") -> MusicPlayerActivity::class.java
            mime == "application/pdf" -> PdfViewerActivity::class.java
            else -> FileViewerActivity::class.java
        }
        // Passes the lowercased type and grants the target read access to the same URI.
        return Intent(context, viewer).setAction(incoming.action).setDataAndType(data, mime)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
}
