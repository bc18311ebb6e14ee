/*
 * Builds a horizontal row holding the shared toggle for skipping delete confirmations and a 48dp
 * status button. Before the switch is turned on, `FileAccessPrompt` must confirm access; turning
 * it off goes through without a check. The button's icon, tint and description come from one
 * access check made when the row is built, while its click handler checks access again at click
 * time.
 */
package app.iso.gk.ui.offcanvas

import android.content.res.ColorStateList
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import app.iso.gk.R
import app.iso.gk.utils.FileAccessPrompt
import app.iso.gk.utils.SettingsSharedPrefs
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Row with the "Hide delete confirmation" switch and a file access status button.
 * The status icon only shows access as ready when the required access is present.
 */
object DeleteConfirmationControl {
    /**
     * Appends the finished row to the menu's column.
     */
    fun addTo(menu: GroupedMenuUi) = menu.column.addView(create(menu))

    fun create(menu: GroupedMenuUi): LinearLayout {
        val context = menu.context
        // This is a snapshot, so the icon keeps showing it even if access is granted later while
        // the row exists.
        val hasAccess = FileAccessPrompt.hasRequiredAccess(context)
        val row = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL; tag = "deleteConfirmationControl" }
        SharedToggleControls.add(
            menu,
            "Hide delete confirmation",
            { SettingsSharedPrefs.shouldSkipDeleteConfirmation(context) },
            beforeChange = { checked ->
                !checked || FileAccessPrompt.requireAccess(context, "turning off delete confirmations")
            },
            minHeight = 48,
            parent = row
        ) { checked -> SettingsSharedPrefs.setSkipDeleteConfirmation(checked, context) }
        // Expects the toggle to be the row's first child; a zero width with weight 1 makes it fill
        // whatever the 48dp button leaves.
        row.getChildAt(0).layoutParams =
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        row.addView(ImageButton(context).apply {
            setImageResource(if (hasAccess) R.drawable.ic_check else R.drawable.ic_close)
            contentDescription = if (hasAccess) "File access ready" else "File access needed"
            // 14dp padding on each side of the 48dp button leaves a 20dp area for the icon.
            setPadding(menu.dp(14), menu.dp(14), menu.dp(14), menu.dp(14)); background = null
            imageTintList = ColorStateList.valueOf(ContextCompat.getColor(context, if (hasAccess) R.color.status_access_granted else R.color.status_access_denied))
            setOnClickListener {
                // Without access, this prompts for it; with access, it only shows an explanatory
                // dialog.
                if (!FileAccessPrompt.hasRequiredAccess(context)) FileAccessPrompt.requireAccess(context, "turning off delete confirmations")
                else MaterialAlertDialogBuilder(context)
                    .setTitle("File access ready")
                    .setMessage("File access is enabled. Hide delete confirmation skips obvoTo's confirmation for moving items to the Recycle Bin. Permanent deletion still asks for confirmation. Android can still restrict access to individual files or protected folders.")
                    .setPositiveButton(android.R.string.ok, null).show()
            }
        }, LinearLayout.LayoutParams(menu.dp(48), menu.dp(48)).apply { marginStart = menu.dp(8) })
        return row
    }
}
