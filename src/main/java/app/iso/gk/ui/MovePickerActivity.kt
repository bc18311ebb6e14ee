/*
 * Moves or copies media as its own screen: it takes the item list left in App.pendingMoveItems,
 * starts the move in the view model and opens the album picker sheet. When the view model asks for
 * write access, the activity launches the system prompt, and the result either begins or abandons
 * the move.
 */
package app.iso.gk.ui

import android.os.Bundle
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import app.iso.gk.main.App
import app.iso.gk.ui.edit.AlbumsDestinationSheet
import app.iso.gk.viewmodel.MoveMediaViewModel
import dagger.hilt.android.AndroidEntryPoint

/**
 * Shows the album destination sheet for the pending media items and moves
 * or copies them once write access is granted.
 */
@AndroidEntryPoint(ThemedActivity::class)
class MovePickerActivity : Hilt_MovePickerActivity() {
    private val moves by viewModels<MoveMediaViewModel>()

    private val writeAccess = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) moves.beginMove() else moves.permissionDenied()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only an event that has not been handled yet launches the prompt, so a redelivered event
        // does not show it twice.
        moves.permissionForMove.observe(this) { event ->
            event.getContentIfNotHandled()?.let {
                writeAccess.launch(IntentSenderRequest.Builder(it).build())
            }
        }

        intent.putExtra("app.iso.gk.MOVE_PICKER", true)
        // This runs only on first creation, because the view model keeps the started move after
        // the activity is recreated.
        if (savedInstanceState == null) {
            // The shared list is read and cleared in one step, so a later launch cannot pick up
            // the same items again.
            val items = App.pendingMoveItems.also { App.pendingMoveItems = emptyList() }
            if (items.isEmpty()) {
                finish()
            } else {
                moves.startMove(items, intent.getBooleanExtra("app.iso.gk.COPY_MODE", false))
                AlbumsDestinationSheet.open(supportFragmentManager)
            }
        }
    }

}
