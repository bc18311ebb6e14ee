/*
 * Shows a bottom sheet where the user picks between overwriting the current media and saving a
 * copy, and can optionally pick a destination folder. The media name comes from the activity
 * intent's "MediaKey" extra, and Compose state holds the overwrite toggle and the destination
 * text. showSingle registers each dialog in a weak per-activity map, so at most one registered
 * dialog per activity is showing at a time. Saving closes the sheet and then runs copy, runs
 * overwrite, or opens a confirmation dialog that leads to overwrite, depending on the toggle and a
 * stored setting.
 */
package app.iso.gk.ui.edit

import android.app.Activity
import android.app.Dialog
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.core.content.IntentCompat
import app.iso.gk.R
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.utils.FileUtil
import app.iso.gk.utils.SettingsSharedPrefs
import app.obvoto.shared.controls.MessageDialogContent
import app.obvoto.shared.screens.EditorSaveOptionsContent
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.lang.ref.WeakReference
import java.util.WeakHashMap

object EditorSaveOptions {
    /**
     * Keys are weak so entries for dropped activities can go away, and dialogs are held weakly so
     * the map never keeps a dialog alive.
     */
    private val prompts = WeakHashMap<Activity, WeakReference<Dialog>>()

    internal fun show(
        activity: Activity,
        overwrite: () -> Unit,
        copy: () -> Unit,
        location: EditorSaveLocation? = null,
        allowOverwrite: Boolean = true
    ): Dialog? {
        return showSingle(activity) {
            val dialog = BottomSheetDialog(activity)
            val item = IntentCompat.getParcelableExtra(
                activity.intent,
                "MediaKey",
                MediaItemObj::class.java
            )
            val name = item?.nameRaw ?: item?.name
            val replaces = mutableStateOf(false)
            // The destination is the location's path, else its defaultLabel, or the edited-media
            // relative path when no location is given.
            val destination =
                mutableStateOf(location?.path ?: (if (location != null) location.defaultLabel else FileUtil.getEditedMediaRelativePath()))
            // This one-shot guard keeps repeated Save taps from running copy or overwrite more
            // than once; it is a plain var because nothing renders it.
            var selected = false
            val content = ComposeView(activity).apply {
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
                setContent {
                    SharedAndroidTheme(this) {
                        EditorSaveOptionsContent(
                            name = name,
                            destinationPath = destination.value,
                            overwrite = replaces.value,
                            allowOverwrite = allowOverwrite,
                            overwriteIcon = painterResource(R.drawable.ic_edit),
                            copyIcon = painterResource(R.drawable.ic_copy_media),
                            folderIcon = painterResource(R.drawable.ic_files_folder),
                            closeIcon = painterResource(R.drawable.ic_close),
                            onSelectOverwrite = { replaces.value = it },
                            onResetDestination = location?.let { choice ->
                                {
                                    choice.reset()
                                    destination.value = choice.path ?: choice.defaultLabel
                                }
                            },
                            onChooseDestination = location?.let { choice ->
                                {
                                    // hide() is used rather than dismiss(), so the dismiss
                                    // listener does not clear this sheet's prompts entry, which
                                    // the check below depends on.
                                    dialog.hide()
                                    choice.choose {
                                        // The sheet is shown again only if the activity is alive
                                        // and this sheet is still the registered prompt. A show
                                        // call made while the sheet was hidden sees it as not
                                        // showing and registers a new dialog, so this check then
                                        // skips.
                                        if (!activity.isFinishing && !activity.isDestroyed && prompts[activity]?.get() === dialog) {
                                            destination.value = choice.path ?: choice.defaultLabel
                                            dialog.show()
                                        }
                                    }
                                }
                            },
                            onDismiss = dialog::dismiss,
                            onSave = {
                                if (!selected) {
                                    selected = true
                                    // Once dismissed, the sheet no longer reports isShowing, so
                                    // the showSingle call below builds the confirmation instead of
                                    // returning the sheet.
                                    dialog.dismiss()
                                    if (!replaces.value) copy() else if (SettingsSharedPrefs.shouldSkipDeleteConfirmation(
                                            activity
                                        )
                                    ) overwrite() else {
                                        showSingle(activity) { overwriteConfirmation(activity, overwrite) }
                                    }
                                }
                            }
                        )
                    }
                }
            }
            dialog.setContentView(content)
            // Starting fully expanded shows all options without dragging.
            dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
            dialog
        }
    }

    private fun overwriteConfirmation(activity: Activity, overwrite: () -> Unit): Dialog {
        val dialog = MaterialAlertDialogBuilder(activity).create()
        dialog.setView(ComposeView(dialog.context).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContent {
                SharedAndroidTheme(this) {
                    MessageDialogContent(
                        title = "Overwrite original?",
                        message = "Replace the original with this edit? A backup is kept until saving is verified.",
                        confirmLabel = "Overwrite",
                        onConfirm = { if (dialog.isShowing) { dialog.dismiss(); overwrite() } },
                        dismissLabel = activity.getString(android.R.string.cancel),
                        onDismiss = dialog::dismiss
                    )
                }
            }
        })
        return dialog
    }

    private fun showSingle(activity: Activity, create: () -> Dialog): Dialog? {
        if (activity.isFinishing || activity.isDestroyed) return null
        // If a registered dialog is still showing, it is returned as is and create is not called.
        prompts[activity]?.get()?.takeIf(Dialog::isShowing)?.let { return it }
        return create().also { dialog ->
            prompts[activity] = WeakReference(dialog)
            // The identity check stops a late dismiss of a replaced dialog from removing the entry
            // of the newer one.
            dialog.setOnDismissListener { if (prompts[activity]?.get() === dialog) prompts.remove(activity) }
            try {
                dialog.show()
            } catch (exception: Exception) {
                // If show throws, the entry is removed first, so the map never points at a dialog
                // that never appeared.
                if (prompts[activity]?.get() === dialog) prompts.remove(activity)
                throw exception
            }
        }
    }
}
