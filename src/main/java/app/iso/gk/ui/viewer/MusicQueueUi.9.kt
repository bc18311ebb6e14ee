package app.iso.gk.ui.viewer

import android.view.View
import android.widget.LinearLayout
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewTreeLifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.MusicArtwork
import com.google.android.material.bottomsheet.BottomSheetDialog

class MusicQueueUi {

    class Label {
        /**
         * Held in Compose state so that composables reading the text recompose when it is set.
         */
        private var value by mutableStateOf("")

        var text: CharSequence
            get() = value
            set(text) {
                // Only the plain string is stored, so any spans or styling on the given
                // CharSequence are dropped.
                value = text.toString()
            }
    }

    class TransportAction(val icon: Int, val label: String, val action: () -> Unit) {
        var enabled by mutableStateOf(true)
    }

    class LayoutState {
        var pinned by mutableStateOf(false)
        var favoriteSelected by mutableStateOf(false)
        var favoriteEnabled by mutableStateOf(false)
        var selectionChecked by mutableStateOf(false)
        var selectionToggle by mutableStateOf<(() -> Unit)?>(null)
        var selectionVisible by mutableStateOf(false)
        var progressVisible by mutableStateOf(false)
        var playVisible by mutableStateOf(false)
        var playing by mutableStateOf(false)
        var currentSong by mutableStateOf(false)
        var playDescription by mutableStateOf("")
        var onPlay by mutableStateOf<(() -> Unit)?>(null)
        var settingsVisible by mutableStateOf(false)
        var onSettings by mutableStateOf<(() -> Unit)?>(null)
        var previous by mutableStateOf<TransportAction?>(null)
        var next by mutableStateOf<TransportAction?>(null)
    }

    class PlaybackProgress {
        /**
         * Uses View visibility constants (VISIBLE, INVISIBLE, GONE) rather than a Boolean.
         */
        var visibility by mutableStateOf(View.GONE)
        var progress by mutableStateOf(0)
        /**
         * Progress is read against this max: 250 of 1000 fills a quarter of the bar.
         */
        var max by mutableStateOf(1000)
    }

    class Row(val row: LinearLayout, val state: SongState) : RecyclerView.ViewHolder(row) {

        init {
            // Follow the hosting lifecycle only while the row is attached.
            row.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    // ViewTreeLifecycleOwner.get returns null when no owner is set on the view
                    // tree.
                    state.observe(ViewTreeLifecycleOwner.get(v))
                }

                override fun onViewDetachedFromWindow(v: View) {
                    state.stopObserving()
                }
            })
        }

        /**
         * These accessors read through to the shared SongState, so the holder and the state it
         * wraps always expose the same objects.
         */
        val layout: LayoutState
            get() = state.layout

        val name: Label
            get() = state.name

        val detail: Label
            get() = state.detail

        val duration: Label
            get() = state.duration

        val artwork: MusicArtwork.Source
            get() = state.artwork

        fun bind(item: MediaItemObj, onSettings: (() -> Unit)? = null, onPlay: (() -> Unit)? = null) {
            state.bind(item, onSettings, onPlay)
        }

        fun showSelection(visible: Boolean, checked: Boolean, toggle: () -> Unit) {
            state.showSelection(visible, checked, toggle)
        }

        fun updatePlayback() {
            state.updatePlayback()
        }

        fun clearArtwork() {
            state.clearArtwork()
        }
    }

    data class Sheet(val dialog: BottomSheetDialog)
}
