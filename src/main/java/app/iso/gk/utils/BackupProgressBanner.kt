/*
 * Keeps at most one banner in BottomBannerStack for the backup or restore in
 * BackupRestoreModel.current. The banner is held only through a weak reference. render builds the
 * banner the first time it runs and refreshes its title, detail, bar and percent on every later
 * call. begin and reveal change the hidden flag and then ask ActiveOperationDock to refresh. While
 * the operation is busy, the user can dismiss the banner without stopping the operation; minimized
 * reports that state.
 */
package app.iso.gk.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import app.iso.gk.ui.BackupRestoreActivity
import app.iso.gk.ui.BackupRestoreModel
import app.iso.gk.ui.SharedOperationProgressBar
import app.obvoto.shared.controls.DialogPlugin
import app.obvoto.shared.controls.DialogStage
import java.lang.ref.WeakReference

/** Shows backup/restore progress in the shared bottom-banner stack. */
internal object BackupProgressBanner {
    private var hidden = false
    /**
     * The banner belongs to an activity's view tree, so holding it weakly means it may read as
     * null once it is collected.
     */
    private var viewReference = WeakReference<View?>(null)
    private var view: View?
        get() = viewReference.get()
        set(value) { viewReference = WeakReference(value) }

    val active: Boolean get() = BackupRestoreModel.current?.busy?.value == true
    val minimized: Boolean get() = active && hidden

    fun begin(context: Context, name: String) {
        // Any name that contains "restore", in any letter case, selects the restore dialog; every
        // other name counts as a backup.
        val dialog = if (name.contains("restore", true)) DialogPlugin.RESTORE else DialogPlugin.BACKUP
        DuplicateScanCompletion.success(name, dialog.startedTitle())
        // The banner starts hidden whenever TransferDialogPrefs.stage returns false for the
        // progress stage.
        hidden = !TransferDialogPrefs.stage(context, dialog, DialogStage.PROGRESS)
        // Removes any banner left from an earlier run, so the next render builds a new one.
        detach()
        ActiveOperationDock.refresh()
    }

    fun detach() { view?.let(BottomBannerStack::remove); view = null }

    fun reveal() { hidden = false; ActiveOperationDock.refresh() }

    fun render(activity: Activity) {
        val model = BackupRestoreModel.current
        // With no model or no busy operation, the banner is removed and hidden is cleared, so the
        // next operation starts visible.
        if (model == null || !active) { detach(); hidden = false; return }
        // When minimized, the operation keeps running and no banner is shown.
        if (hidden) { detach(); return }
        if (view == null) {
            view = CompletionBannerView.create(
                activity,
                "${model.activeOperationName} in progress",
                "",
                "View",
                { activity.startActivity(Intent(activity, BackupRestoreActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                )) },
                { hidden = true; detach(); ActiveOperationDock.refresh() },
                featureIcon = android.R.drawable.ic_menu_save
            ).apply {
                setOnClickListener {
                    // A tap anywhere on the banner acts the same as a tap on its View action.
                    findViewWithTag<View>("banner.action").performClick()
                }
            }.also { BottomBannerStack.attach(activity, it, 12) }
        }
        val progress = model.operationProgress.value
        view?.findViewWithTag<TextView>("banner.folder")?.visibility = View.GONE
        view?.findViewWithTag<TextView>("banner.title")?.text = "${model.activeOperationName} in progress"
        view?.findViewWithTag<TextView>("banner.detail")?.apply {
            // Uses the progress label when progress exists and falls back to the status text
            // otherwise.
            text = progress?.label() ?: model.status.value.orEmpty()
            maxLines = 2
        }
        view?.findViewWithTag<SharedOperationProgressBar>("banner.progress")
            ?.update(if (progress?.indeterminate == false) progress.value / 1000f else null)
        view?.findViewWithTag<TextView>("banner.percent")?.apply {
            visibility = if (progress?.indeterminate == false) View.VISIBLE else View.GONE
            // Integer division drops the tenth, so a value of 455 shows as 45%.
            text = "${(progress?.value ?: 0) / 10}%"
        }
    }
}
