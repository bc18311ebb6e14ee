/*
 * Keeps an image button in step with the pinned state of one album key, showing the pin or unpin
 * icon and label. Clicks toggle the state through save. Rebinding or clear replaces the key, so
 * late callbacks for an older key leave the button alone.
 */
package app.iso.gk.ui.viewer

import android.widget.ImageButton

import app.iso.gk.R

class AlbumPinButtonBinding(
    private val button: ImageButton,
    private val active: () -> Boolean,
    private val pinned: (String) -> Boolean,
    private val save: (String, Boolean, () -> Unit) -> Unit
) {
    private var key: String? = null
    private var name: String = ""

    fun bind(key: String, name: String) {
        this.key = key
        this.name = name
        refresh(key)
        button.setOnClickListener {
            // The key check drops clicks after a rebind. The new state is the inverse of
            // isSelected, which is the state currently shown.
            if (active() && this.key == key) {
                save(key, !button.isSelected) { refresh(key) }
            }
        }
    }

    private fun refresh(expected: String) {
        // This also guards save's completion callback, so a refresh for a stale key or an inactive
        // binding is ignored.
        if (!active() || key != expected) return
        val isPinned = pinned(expected)
        button.isSelected = isPinned
        button.setImageResource(if (isPinned) R.drawable.ic_unpin else R.drawable.ic_pin)
        button.contentDescription = "${if (isPinned) "Unpin" else "Pin"} album · $name"
    }

    fun clear() {
        key = null
        button.setOnClickListener(null)
    }
}
