/*
 * Action that asks the activity to show its archive.
 */
package app.iso.gk.ui.viewer

class ShowArchiveAction(
    private val activity: PdfViewerActivity,
) : () -> Unit {

    override fun invoke() {
        activity.showArchive()
    }
}
