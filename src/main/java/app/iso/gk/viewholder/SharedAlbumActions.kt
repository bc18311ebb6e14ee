package app.iso.gk.viewholder

import android.view.View
import android.widget.ImageButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import app.iso.gk.R
import app.iso.gk.databinding.CardAlbumListBinding
import app.obvoto.shared.controls.CompactActionStrip

/**
 * Replaces the legacy action row with a Compose strip; the old buttons remain only as the source
 * of state.
 */
internal class SharedAlbumActions(binding: CardAlbumListBinding) {
    data class Action(val source: ImageButton, val label: String, val icon: Int, val tint: Int, val enabled: Boolean, val selected: Boolean?, val alpha: Float, val play: Boolean)

    private val buttons = listOf(binding.musicTrackPin, binding.musicTrackFavorite, binding.musicTrackMore)
    private var shown by mutableStateOf(listOf<Action>())
    var bottom by mutableStateOf(false); private set

    init {
        // The buttons are detached here but still read through the binding in update.
        val old = binding.musicRowActions
        old.removeAllViews()
        binding.root.removeView(old)
    }

    @Composable fun Content() {
        // Keyed by view id, so each action keeps its identity when the list changes.
        CompactActionStrip(shown, { it.source.id }) { action ->
            val color = Color(action.tint)
            // The play action gets its own button, pin and favorite become toggles, and anything
            // else is a plain button.
            if (action.play) AlbumPlayButton(action.source, action.enabled, action.alpha) else if (action.selected != null) AlbumIconToggle(action.source, action.label, action.icon, color, action.selected, action.enabled, action.alpha) else AlbumIconButton(action.source, action.label, action.icon, color, action.enabled, action.alpha)
        }
    }

    // Mirrors the visible legacy buttons into the Compose action strip
    fun update(bottom: Boolean) {
        this.bottom = bottom
        // Only visible buttons are mirrored, and tint is -1 when there is no tint list. A selected
        // pin shows the unpin icon.
        shown = buttons.filter { it.visibility == View.VISIBLE }.map { b -> Action(b, b.contentDescription.toString(), when(b.id){ R.id.musicAlbumPlay->R.drawable.ic_play; R.id.musicTrackFavorite->if(b.isSelected)R.drawable.ic_action_favorite else R.drawable.ic_action_favorite_border; R.id.musicTrackPin->if(b.isSelected)R.drawable.ic_unpin else R.drawable.ic_pin; else->R.drawable.ic_more }, b.imageTintList?.let { it.getColorForState(b.drawableState, it.defaultColor) } ?: -1, b.isEnabled, if(b.id==R.id.musicTrackPin||b.id==R.id.musicTrackFavorite) b.isSelected else null, b.alpha, b.id==R.id.musicAlbumPlay) }
    }
}
