/*
 * Finds http and https links in note text and turns them into labels, clipboard copies or browser
 * launches; urls decides what counts as a link for the other methods.
 */
package app.iso.gk.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Patterns
import android.widget.Toast

object NoteLinks {
    /**
     * Keeps only matches that start with http or https, ignoring case, and drops repeats so the
     * label builders replace each link once.
     */
    fun urls(text: String): List<String> {
        val matcher = Patterns.WEB_URL.matcher(text); return buildList {
            while (matcher.find()) (matcher.group() ?: "").trimEnd(*charArrayOf()).takeIf {
                u -> u.startsWith("https://", true) || u.startsWith("http://", true) }
                ?.let(::add) }.distinct()
    }

    /**
     * Removes every link and trims, so a note holding only a link gives an empty label.
     */
    fun taskLabel(text: String): String = urls(text).fold(text) { t, u -> t.replace(u, "") }.trim().trimEnd(*charArrayOf())

    /**
     * Replaces each link with its host, or with nothing when no host can be parsed.
     */
    fun label(text: String): String = urls(text).fold(text) {
        t, url -> t.replace(url, Uri.parse(url).host.orEmpty()) }

    fun copy(c: Context, url: String) {
        val cb = c.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cb.setPrimaryClip(ClipData.newPlainText("Link", url)); Toast.makeText(c, "Link copied", Toast.LENGTH_SHORT).show() }

    fun open(c: Context, url: String): Boolean {
        // Rejects text that urls would not return whole, such as a link without a scheme; a failed
        // launch copies the link and returns false.
        if (url !in urls(url)) return false; return try { c.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)); true
        } catch (_: ActivityNotFoundException) { copy(c, url); Toast.makeText(c,
            "No app could open this link. Link copied.", Toast.LENGTH_LONG).show(); false
        } catch (_: SecurityException) { copy(c, url); false } }

    /** Shows the shared-link dialog and passes the entered link to [done]. */
    fun add(c: Activity, done: (String) -> Unit) = showSharedLinkDialog(c, done)
}
