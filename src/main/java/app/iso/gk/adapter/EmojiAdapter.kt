package app.iso.gk.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.databinding.CardEmojiBinding
import app.iso.gk.utils.EmojiListener
import app.iso.gk.viewholder.EmojiViewHolder

/** Grid of emoji for the photo editor; a tap reports the emoji to [emojiListener]. */
class EmojiAdapter(private val emojiListener: EmojiListener) : RecyclerView.Adapter<EmojiViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EmojiViewHolder =
        EmojiViewHolder(CardEmojiBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: EmojiViewHolder, position: Int) {
        val emoji = emojis[position]
        holder.setEmoji(emoji)
        holder.itemView.setOnClickListener { emojiListener.onEmojiClicked(emoji) }
    }

    override fun getItemCount(): Int = emojis.size

    private companion object {
        /** Smileys and people, then animals, food and objects, each code point as a string. */
        val emojis: List<String> = ((0x1F600..0x1F64F) + (0x1F910..0x1F92F) + (0x1F330..0x1F37F) + (0x1F400..0x1F43E))
            .map { String(Character.toChars(it)) }
    }
}
