/*
 * Shows an emoji grid whose adapter reports taps back to this dialog, which passes the chosen
 * emoji on to the opener's or activity's EmojiListener and then closes.
 */
package app.iso.gk.ui.edit.photo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import app.iso.gk.adapter.EmojiAdapter
import app.iso.gk.databinding.DialogEmojiBinding
import app.iso.gk.utils.EmojiListener
import app.iso.gk.utils.setBackgroundTransparent

class EmojiDialog(private val listener: EmojiListener? = null) : DialogFragment(), EmojiListener {
    /** The opener's listener, or the activity's once the system has recreated this dialog. */
    private val emojiListener get() = listener ?: requireActivity() as EmojiListener

    private lateinit var binding: DialogEmojiBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DialogEmojiBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerViewEmoji()
    }

    private fun setupRecyclerViewEmoji() {
        val emojiAdapter = EmojiAdapter(this)
        binding.recyclerView.adapter = emojiAdapter
    }

    override fun onEmojiClicked(emoji: String) {
        // The emoji is forwarded before dismiss, so the dialog closes after a single pick.
        emojiListener.onEmojiClicked(emoji)
        dismiss()
    }

    override fun onStart() {
        // Runs in onStart, when the dialog's window exists; if the fragment is shown without a
        // dialog, dialog is null and the call is skipped.
        super.onStart()
        dialog?.setBackgroundTransparent()
    }
}
