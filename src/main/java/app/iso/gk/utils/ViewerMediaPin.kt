/*
 * Keeps a viewer button's icon, selected state and description in step with whether the current
 * item is in PinStore's media pins. Clicks toggle that membership inside a coroutine on the
 * button's lifecycle scope. A SharedPreferences listener on the "media" key refreshes the button
 * while it is attached to a window.
 */
package app.iso.gk.utils

import android.content.Context
import android.content.SharedPreferences
import android.view.View
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.iso.gk.R
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.viewer.SharedViewerActionButton
import kotlinx.coroutines.launch

/** Pin/unpin toggle for the item currently shown in the viewer, backed by the ordered pin store. */
class ViewerMediaPin(
    private val button: SharedViewerActionButton,
    private val current: () -> MediaItemObj?,
) {
    private val prefs = button.context.getSharedPreferences("ordered_pins", Context.MODE_PRIVATE)
    /**
     * SharedPreferences does not hold registered listeners strongly, so the listener is kept in a
     * field.
     */
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "media") refresh()
    }

    init {
        button.setOnClickListener {
            val item = current() ?: return@setOnClickListener
            // The state is read before the update and inverted, so a pinned item is unpinned and
            // an unpinned item is pinned.
            val pinned = PinStore.media(button.context).contains(MediaArrivals.identity(item))
            // If the button has no lifecycle owner, the click does nothing.
            button.findViewTreeLifecycleOwner()?.lifecycleScope?.launch {
                PinStore.updateMedia(button.context, listOf(item), pinned.not())
                refresh()
            }
        }
        button.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) {
                prefs.registerOnSharedPreferenceChangeListener(listener)
                refresh()
            }

            override fun onViewDetachedFromWindow(view: View) {
                prefs.unregisterOnSharedPreferenceChangeListener(listener)
            }
        })
        // A button that is already attached gets no attach callback, so it registers here. This
        // path does not call refresh().
        if (button.isAttachedToWindow) prefs.registerOnSharedPreferenceChangeListener(listener)
    }

    fun refresh() {
        // With no current item, the button shows the unpinned state.
        val pinned = current()?.let {
            PinStore.media(button.context).contains(MediaArrivals.identity(it))
        } ?: false
        button.isSelected = pinned
        button.setImageResource(if (pinned) R.drawable.ic_unpin else R.drawable.ic_pin)
        button.contentDescription = button.context.getString(
            if (pinned) R.string.unpin else R.string.pin,
        )
    }
}
