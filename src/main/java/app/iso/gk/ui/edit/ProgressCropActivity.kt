/*
 * Lays a processing overlay over the uCrop screen and keeps its message in step with uCrop's own
 * loader menu item. onCreate shows the overlay as preparing. cropAndSaveImage sets the cropping
 * flag, so later menu refreshes show the saving message instead.
 */
package app.iso.gk.ui.edit

import android.content.Context
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import app.iso.gk.R
import app.iso.gk.databinding.LayoutProcessingBinding
import app.iso.gk.utils.AppAppearance
import app.iso.gk.utils.EditProgress
import app.iso.gk.utils.showProgress
import com.yalantis.ucrop.UCropActivity

/**
 * uCrop's crop screen with a progress overlay shown while the photo is
 * being prepared and while the crop is being saved.
 */
class ProgressCropActivity : UCropActivity() {
    /**
     * The wrapped context from AppAppearance.wrap is the one the activity's resources are looked
     * up through.
     */
    override fun attachBaseContext(newBase: Context) =
        super.attachBaseContext(AppAppearance.wrap(newBase))

    private var progress: LayoutProcessingBinding? = null
    private var cropping = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppAppearance.applyToActivity(this)
        LayoutProcessingBinding.inflate(layoutInflater).also {
            // -1 is MATCH_PARENT in both directions, so the overlay covers uCrop's whole layout.
            addContentView(it.root, ViewGroup.LayoutParams(-1, -1))
            it.showProgress(EditProgress("Preparing photo…"))
            progress = it
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val consumed = super.onPrepareOptionsMenu(menu)
        // A visible loader item counts as busy; once uCrop hides it, the overlay is removed with
        // GONE.
        val busy = menu.findItem(R.id.menu_loader)?.isVisible == true
        val bar = progress ?: return consumed
        if (busy) bar.showProgress(
            EditProgress(if (cropping) "Saving crop…" else "Preparing photo…")
        ) else bar.root.visibility = View.GONE
        return consumed
    }

    override fun cropAndSaveImage() {
        // The flag is set before the super call so that any menu refresh during saving picks the
        // saving message.
        cropping = true
        progress?.showProgress(EditProgress("Saving crop…"))
        super.cropAndSaveImage()
    }
}
