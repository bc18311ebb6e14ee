/*
 * Shows a sticker grid in a dialog with a transparent window background. The grid's adapter
 * reports clicks back to this dialog, which passes the chosen drawable resource on to a listener
 * and then dismisses itself.
 */
package app.iso.gk.ui.edit.photo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment

import app.iso.gk.adapter.StickerAdapter
import app.iso.gk.databinding.DialogStickerBinding
import app.iso.gk.utils.StickerListener
import app.iso.gk.utils.setBackgroundTransparent

class StickerDialog(
    private val listener: StickerListener? = null
) : DialogFragment(), StickerListener {

    /** The opener's listener, or the activity's once the system has recreated this dialog. */
    private val stickerListener get() = listener ?: requireActivity() as StickerListener

    private lateinit var binding: DialogStickerBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DialogStickerBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerViewSticker()
    }

    private fun setupRecyclerViewSticker() {
        // The dialog itself is the adapter's listener, so clicks pass through onStickerClicked
        // before they reach the outside listener.
        binding.recyclerView.adapter = StickerAdapter(this)
    }

    /**
     * Forwards the pick before dismissing. When no listener was passed in, the hosting activity
     * must implement StickerListener, or the cast throws ClassCastException.
     */
    override fun onStickerClicked(imgRes: Int) {
        stickerListener.onStickerClicked(imgRes)
        dismiss()
    }

    override fun onStart() {
        super.onStart()
        dialog?.setBackgroundTransparent()
    }
}
