/*
 * Shows a bottom sheet whose header holds the version name and code and dismisses the sheet, above
 * a selectable text view with the bundled release notes.
 */
package app.iso.gk.release

import android.content.Context
import android.widget.TextView
import app.iso.gk.BuildConfig
import app.iso.gk.R
import app.iso.gk.ui.offcanvas.GroupedMenuUi
import com.google.android.material.bottomsheet.BottomSheetDialog

object ReleaseNotes {

    fun show(context: Context) {
        val dialog = BottomSheetDialog(context)
        val ui = GroupedMenuUi(context)
        ui.header("obvoTo ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})") { dialog.dismiss() }
        ui.column.addView(TextView(context).apply {
            // Reads the whole raw resource on the calling thread, and use closes the reader even
            // when reading throws.
            text = context.resources.openRawResource(R.raw.release_notes).bufferedReader().use { it.readText() }
            textSize = 16f
            setTextIsSelectable(true)
            setPadding(0, ui.dp(12), 0, ui.dp(12))
        })
        ui.showExpanded(dialog)
    }
}
