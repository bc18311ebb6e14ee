/*
 * View holder for one emoji cell; setEmoji shows the given string in the cell's text view.
 */
package app.iso.gk.viewholder

import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.databinding.CardEmojiBinding

class EmojiViewHolder(val binding: CardEmojiBinding) : RecyclerView.ViewHolder(binding.root) {

    fun setEmoji(emoji: String) {
        binding.txtEmoji.text = emoji
    }
}
