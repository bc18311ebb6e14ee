/*
 * Derives a display path for a media item and sets up a view to show it as a tooltip and, on
 * click, in a bottom sheet with selectable text. mediaPath produces the string that bind takes.
 * Each bind call clears the previous listener and tooltip first, so a view bound again without a
 * path keeps neither.
 */
package app.iso.gk.utils

import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.TooltipCompat
import app.iso.gk.R
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.offcanvas.GroupedMenuUi
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

/** Shows where a media item is stored: a tooltip and a bottom sheet with the selectable path. */
object StorageLocationBadge {
    /**
     * Tries folder plus name first, then the file path or full uri string, then the folder alone;
     * for example, folder /a/ and name b.jpg give /a/b.jpg.
     */
    fun mediaPath(item: MediaItemObj): String? {
        val folder = item.folderPath?.takeIf(String::isNotBlank)
        val name = item.nameRaw?.takeIf(String::isNotBlank)
        if (folder != null && name != null) return folder.trimEnd('/') + "/" + name
        return item.uri?.takeIf { it != Uri.EMPTY }?.let { uri ->
            if (uri.scheme == "file") uri.path else uri.toString()
        } ?: folder
    }

    fun bind(view: View?, location: String?) {
        if (view == null) return
        val path = location?.takeIf { it.isNotBlank() }
        TooltipCompat.setTooltipText(view, path)
        view.setOnClickListener(null)
        view.isClickable = path != null
        view.isFocusable = path != null
        // Without a path, the view is neither clickable nor focusable and falls back to the
        // generic storage label for accessibility.
        view.contentDescription = path ?: view.context.getString(R.string.sd_storage)
        if (path == null) return

        view.setOnClickListener {
            BottomSheetDialog(view.context).apply {
                val menu = GroupedMenuUi(view.context)
                menu.header(view.context.getString(R.string.path)) { dismiss() }
                menu.column.addView(TextView(view.context).apply {
                    text = path
                    textSize = 16f
                    setTextIsSelectable(true)
                    setPadding(menu.dp(16), menu.dp(12), menu.dp(16), menu.dp(24))
                })
                setContentView(menu.scroll)
                // Expanding on show makes the whole path visible at once instead of opening at the
                // collapsed peek height.
                setOnShowListener {
                    behavior.state = BottomSheetBehavior.STATE_EXPANDED
                }
                show()
            }
        }
    }
}
