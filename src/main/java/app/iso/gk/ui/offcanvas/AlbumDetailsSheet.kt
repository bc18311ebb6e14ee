/*
 * Bottom sheet that walks an album folder on a background thread, totals its files, and shows the
 * result through a shared Compose view. Opening is done through open, which passes path and name
 * as fragment arguments. onCreateView builds the header. onViewCreated appends the Compose panel
 * and starts the scan. A single mutable state string carries the text shown: first a placeholder,
 * then either the summary or an error message. The scan runs in the view lifecycle scope, so
 * leaving the sheet cancels it.
 */
package app.iso.gk.ui.offcanvas

import android.os.Bundle
import android.provider.MediaStore
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.iso.gk.ui.SharedAndroidTheme
import app.obvoto.shared.AlbumInventory
import app.obvoto.shared.screens.AlbumDetailsContent
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.io.File
import java.text.DateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Album details shown in a bottom sheet. */
class AlbumDetailsSheet : BottomSheetDialogFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = GroupedMenuUi(requireContext()).apply {
        header("Album details") { dismiss() }
        // A missing name argument becomes an empty section title instead of failing.
        sharedSection(requireArguments().getString(ARG_NAME).orEmpty())
    }.scroll

    /**
     * The sheet opens fully expanded, and with skipCollapsed a drag down dismisses it instead of
     * stopping at a collapsed height; other dialog types are left untouched.
     */
    override fun onStart() {
        super.onStart()
        val sheet = dialog as? BottomSheetDialog ?: return
        sheet.behavior.apply {
            skipCollapsed = true
            state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val appContext = requireContext().applicationContext
        // Relies on the built view being a NestedScrollView whose first child is a LinearLayout;
        // any other shape throws a ClassCastException here.
        val column = (view as NestedScrollView).getChildAt(0) as LinearLayout
        // Compose state, so assigning a new value from the coroutine recomposes the panel with the
        // new text.
        val model = mutableStateOf("Reading folder details…")
        // A throwaway TextView supplies the theme's default text colour and typeface, so the
        // Compose text matches the surrounding views.
        val reference = TextView(requireContext())
        val style = TextStyle(
            color = Color(reference.currentTextColor),
            fontSize = 16.sp,
            fontFamily = FontFamily(reference.typeface),
        )
        column.addView(ComposeView(requireContext()).apply {
            // The composition is released when the fragment's view tree is destroyed, not when the
            // view is merely detached.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                SharedAndroidTheme(this) {
                    AlbumDetailsContent(
                        details = model.value,
                        modifier = Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 24.dp),
                        style = style,
                    )
                }
            }
        })
        val path = requireArguments().getString(ARG_PATH).orEmpty()
        // Tied to the view lifecycle, so the scan is cancelled when the view is destroyed;
        // ensureActive calls inside the loop let it stop between entries.
        viewLifecycleOwner.lifecycleScope.launch {
            model.value = try {
                withContext(Dispatchers.IO) {
                    // The root is made canonical so rootPath and relativeTo work on resolved
                    // paths. The require failure message becomes the text shown to the user.
                    val root = File(path).canonicalFile
                    require(root.isDirectory) { "This folder is unavailable" }
                    val rootPath = root.path
                    val files = AlbumInventory()
                    var childFolders = 0L
                    var unreadable = 0L
                    // Used as a stack through removeLast, so the walk is depth-first and
                    // iterative, without recursion.
                    val pending = ArrayDeque<File>().apply { add(root) }
                    while (pending.isNotEmpty()) {
                        ensureActive()
                        val directory = pending.removeLast()
                        val children = directory.listFiles()
                        // listFiles returns null when a folder cannot be listed; it is counted and
                        // skipped, and the sheet then reports the totals as partial.
                        if (children == null) {
                            unreadable++
                            continue
                        }
                        children.forEach { child ->
                            ensureActive()
                            // Skips entries reached through symbolic links.
                            if (child.canonicalPath != child.absolutePath) return@forEach
                            // Counts every subfolder at any depth, but not the root; for example,
                            // root containing a/ and a/b/ gives 2.
                            if (child.isDirectory) {
                                childFolders++
                                pending.add(child)
                            } else if (child.isFile) {
                                // The lookup uses the lowercased extension, so IMG.JPG is looked
                                // up as jpg; an unknown extension gives an empty type.
                                val mime =
                                    MimeTypeMap.getSingleton()
                                        .getMimeTypeFromExtension(child.extension.lowercase())
                                        .orEmpty()
                                // Names are relative to the root; for example, root /sdcard/DCIM
                                // and file /sdcard/DCIM/Camera/x.jpg give Camera/x.jpg.
                                files.add(
                                    name = child.relativeTo(root).path,
                                    size = child.length(),
                                    date = child.lastModified().toDouble(),
                                    mimeType = mime,
                                )
                            }
                        }
                    }
                    // LIKE wildcards in the path are escaped, with backslash first so the later
                    // escapes are not doubled; /sdcard/my_pics becomes /sdcard/my\_pics/%, and %
                    // matches files at any depth below it.
                    val mediaLike = "${rootPath.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")}/%"
                    // Any failure of the query, such as a security exception, turns into null,
                    // which is shown as Unavailable.
                    val mediaIndexAdded =
                        runCatching {
                            appContext.contentResolver.query(
                                MediaStore.Files.getContentUri("external"),
                                arrayOf(
                                    MediaStore.MediaColumns.DISPLAY_NAME,
                                    MediaStore.MediaColumns.DATE_ADDED,
                                ),
                                "${MediaStore.MediaColumns.DATA} LIKE ? ESCAPE '\\'",
                                arrayOf(mediaLike),
                                "${MediaStore.MediaColumns.DATE_ADDED} DESC",
                            )
                                ?.use { cursor ->
                                    if (cursor.moveToFirst()) {
                                        // Rows are sorted by DATE_ADDED descending, so the first
                                        // row is the newest. Column indexes follow the projection
                                        // order.
                                        buildString {
                                            append(cursor.getString(0))
                                            append(" · ")
                                            // DATE_ADDED is in seconds and is multiplied by 1000
                                            // for the millisecond formatter.
                                            append(formatDate(cursor.getLong(1) * 1000))
                                        }
                                    } else {
                                        null
                                    }
                                }
                        }.getOrNull()
                    buildString {
                        append(
                            files.describe(
                                path = rootPath,
                                folders = childFolders,
                                size = Formatter.formatFileSize(appContext, files.bytes),
                                created = "Not provided by Android",
                                folderModified = formatDate(root.lastModified()),
                                fileModified = formatDate(files.modified.toLong()),
                            )
                        )
                        append(
                            "\nLast added to Android’s media index\n" +
                                (mediaIndexAdded ?: "Unavailable")
                        )
                        if (unreadable > 0) {
                            append(
                                "\n\n$unreadable folders could not be read; totals are partial."
                            )
                        }
                    }
                }
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so the coroutine ends instead of the generic handler
                // turning it into error text.
                throw cancelled
            } catch (error: Exception) {
                "Path\n$path\n\n${error.message ?: "Could not read folder details"}"
            }
        }
    }

    /**
     * File.lastModified returns 0 when the time is unknown, so zero or negative values show
     * Unavailable instead of the epoch; other values use the default locale's date-time format.
     */
    private fun formatDate(milliseconds: Long) =
        if (milliseconds > 0) {
            DateFormat.getDateTimeInstance().format(Date(milliseconds))
        } else {
            "Unavailable"
        }

    companion object {
        private const val ARG_PATH = "path"
        private const val ARG_NAME = "name"
        fun open(fragment: Fragment, path: String, name: String) {
            // Repeated taps while a sheet with this tag exists do not stack a second copy.
            if (fragment.parentFragmentManager.findFragmentByTag("album-details") != null) return
            AlbumDetailsSheet().apply {
                // Path and name travel as arguments, so they survive when the fragment is
                // recreated.
                arguments = Bundle().apply {
                    putString(ARG_PATH, path)
                    putString(ARG_NAME, name)
                }
            }.show(fragment.parentFragmentManager, "album-details")
        }
    }
}
