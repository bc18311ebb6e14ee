/*
 * Runs a headless fragment that passes the pending selection to a view model, launches any system
 * consent request it emits, and shows the final summary once. Confirm adds the fragment right away
 * or after a confirmation dialog, depending on a stored setting. The fragment removes itself after
 * showing the result, which happens only while it is resumed and its state is unsaved.
 */
package app.iso.gk.ui.offcanvas

import android.app.Activity
import android.os.Bundle
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import app.iso.gk.R
import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.showSharedDialog
import app.iso.gk.utils.DeleteCompletion
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.viewmodel.RecycleSelectionViewModel
import app.obvoto.shared.controls.ConfirmationDialog

/**
 * Headless fragment that moves a selection of media files and albums to the Recycle Bin
 * and shows the outcome once the delete has finished.
 */
open class RecycleSelectionController : Fragment() {
  private val model: RecycleSelectionViewModel by viewModels()
  /**
   * Set only by confirm before the fragment is added, then cleared in onCreate, so the view model
   * holds the working copy.
   */
  var selected: List<MediaItemObj> = emptyList()
  var folders: List<Album> = emptyList()
  private val permission = registerForActivityResult(
    ActivityResultContracts.StartIntentSenderForResult()
  ) { model.permissionResult(it.resultCode == Activity.RESULT_OK) }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    if (!model.initialized) {
      // An uninitialized model with no items means the fields were lost when the fragment was
      // recreated, so a summary is posted instead of starting an empty delete.
      if (selected.isEmpty() && folders.isEmpty()) model.summary.value = "Delete interrupted; refresh before trying again."
      else model.start(selected, folders)
    }
    selected = emptyList(); folders = emptyList()
    model.consent.observe(this) { event ->
      event.getContentIfNotHandled()?.let {
        // A failed launch is reported to the model as a denial rather than thrown.
        try { permission.launch(IntentSenderRequest.Builder(it).build()) }
        catch (_: Exception) { model.permissionResult(false) }
      }
    }
    // finish also runs from onResume because it returns early while paused or after state is
    // saved, so a summary posted then is shown later.
    model.summary.observe(this) { finish() }
  }

  override fun onResume() { super.onResume(); finish() }

  private fun finish() {
    val summary = model.summary.value ?: return
    if (!isResumed || parentFragmentManager.isStateSaved) return
    val context = requireContext()
    val keys = model.recycleKeys.toList()
    // The match ignores case, so a summary containing "could not" gets the title "Delete needs
    // attention".
    val incomplete = listOf("interrupted", "unavailable", "Remaining files", "could not").any { summary.contains(it, true) }
    DeleteCompletion.show(context, summary, keys, if (incomplete) "Delete needs attention" else "Delete complete")
    parentFragmentManager.beginTransaction().remove(this).commit()
  }

  companion object {
    const val TAG = "recycle_selection"

    fun confirm(
      fragment: Fragment,
      items: List<MediaItemObj>,
      albums: List<Album> = emptyList(),
    ) {
      if (items.isEmpty() && albums.isEmpty()) return
      val manager = fragment.parentFragmentManager
      fun start() {
        // Skips when state is saved or a controller is already attached, so a second request
        // cannot start a second delete.
        if (!manager.isStateSaved && manager.findFragmentByTag(TAG) == null) {
          manager.beginTransaction().add(RecycleSelectionController().apply {
            selected = items
            this.folders = albums
          }, TAG).commit()
        }
      }
      if (SettingsSharedPrefs.shouldSkipDeleteConfirmation(fragment.requireContext())) {
        start()
      } else {
        val activity = fragment.requireActivity()
        val message = if (albums.isEmpty()) "Delete ${items.size} selected files?"
          else "Delete ${albums.size} albums (${items.size} media files)? Their files will stay grouped in Recycle Bin."
        showSharedDialog(activity, fragment.viewLifecycleOwner, "recycle-selection-confirmation") { close ->
          ConfirmationDialog("Move to Recycle Bin?", message, activity.getString(R.string.delete),
            { if (close()) start() }, { close() },
            activity.getString(android.R.string.cancel))
        }
      }
    }
  }
}
