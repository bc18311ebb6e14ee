/*
 * Swaps an album card's old View-based action row for a Compose strip, while the old ImageButtons
 * stay the owners of the state and the clicks. update() snapshots each visible button's label,
 * icon, tint, enabled state, selection and alpha into Action values held in Compose state.
 * Content() renders those snapshots and recomposes when they change. So update() has to be called
 * again after any legacy button changes, or the strip shows old values.
 */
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
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import app.obvoto.shared.controls.CompactActionStrip
import app.obvoto.shared.controls.CompactIconAction

internal class SharedAlbumActions(binding: CardAlbumListBinding) {
    /**
     * selected is null for plain buttons and non-null for toggles; play picks the play-button
     * rendering.
     */
    data class Action(val source: ImageButton, val label: String, val icon: Int, val tint: Int, val enabled: Boolean, val selected: Boolean?, val alpha: Float, val play: Boolean)

    /**
     * This order sets the strip order: pin, favorite, more.
     */
    private val buttons = listOf(binding.musicTrackPin, binding.musicTrackFavorite, binding.musicTrackMore)
    /**
     * Compose state, so assigning a new list in update() recomposes Content().
     */
    private var shown by mutableStateOf(listOf<Action>())
    var bottom by mutableStateOf(false); private set

    init {
        val old = binding.musicRowActions
        // Empties and detaches the old row, so only the Compose strip shows these actions on the
        // card.
        old.removeAllViews()
        binding.root.removeView(old)
    }

    @Composable fun Content() {
        // Each action is keyed by its source button's id.
        CompactActionStrip(shown, { it.source.id }) { action, modifier ->
            val color = Color(action.tint)
            // Chooses the play button when play is set, a toggle when selected is non-null,
            // otherwise a plain icon button.
            if (action.play) AlbumPlayButton(action.source, action.enabled, action.alpha, modifier) else if (action.selected != null) AlbumIconToggle(action.source, action.label, action.icon, color, action.selected, action.enabled, action.alpha, modifier) else AlbumIconButton(action.source, action.label, action.icon, color, action.enabled, action.alpha, modifier)
        }
    }

    // Mirrors the visible legacy buttons into the Compose action strip
    fun update(bottom: Boolean) {
        this.bottom = bottom
        // Only VISIBLE buttons are mirrored; for example, a selected pin button becomes ic_unpin
        // with selected = true. The tint is resolved for the button's current drawable state, or
        // -1 when it has no tint list.
        shown = buttons.filter { it.visibility == View.VISIBLE }.map { b -> Action(b, b.contentDescription.toString(), when(b.id){ R.id.musicAlbumPlay->R.drawable.ic_play; R.id.musicTrackFavorite->if(b.isSelected)R.drawable.ic_action_favorite else R.drawable.ic_action_favorite_border; R.id.musicTrackPin->if(b.isSelected)R.drawable.ic_unpin else R.drawable.ic_pin; else->R.drawable.ic_more }, b.imageTintList?.let { it.getColorForState(b.drawableState, it.defaultColor) } ?: -1, b.isEnabled, if(b.id==R.id.musicTrackPin||b.id==R.id.musicTrackFavorite) b.isSelected else null, b.alpha, b.id==R.id.musicAlbumPlay) }
    }
}

// The strip's buttons forward their clicks to the legacy button, which keeps owning the action.
@Composable
private fun AlbumIconButton(source: ImageButton, label: String, icon: Int, tint: Color, enabled: Boolean, alpha: Float, modifier: Modifier) =
    CompactIconAction(label, { source.performClick() }, modifier.alpha(alpha), enabled) {
        // The icon has no content description of its own because the label is already passed to
        // CompactIconAction.
        Icon(painterResource(icon), null, Modifier.size(24.dp), tint = tint)
    }

@Composable
private fun AlbumIconToggle(source: ImageButton, label: String, icon: Int, tint: Color, selected: Boolean, enabled: Boolean, alpha: Float, modifier: Modifier) =
    CompactIconAction(label, { source.performClick() }, modifier.alpha(alpha), enabled, active = selected) {
        Icon(painterResource(icon), null, Modifier.size(24.dp), tint = tint)
    }

@Composable
private fun AlbumPlayButton(source: ImageButton, enabled: Boolean, alpha: Float, modifier: Modifier) =
    CompactIconAction(source.contentDescription?.toString() ?: "Play", { source.performClick() }, modifier.alpha(alpha), enabled) {
        // No tint is passed here, unlike the other two builders.
        Icon(painterResource(R.drawable.ic_play), null, Modifier.size(24.dp))
    }
