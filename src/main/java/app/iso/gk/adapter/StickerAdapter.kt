/*
 * Shows the fixed sticker list from Data.stickers as a RecyclerView list of Int values and reports
 * taps to a StickerListener. The list is submitted once at construction and compared with
 * INT_DIFF_CALLBACK.
 */
package app.iso.gk.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import app.iso.gk.databinding.CardStickerBinding
import app.iso.gk.utils.Data
import app.iso.gk.utils.DiffUtils
import app.iso.gk.utils.StickerListener
import app.iso.gk.viewholder.StickerViewHolder

class StickerAdapter(private val stickerListener: StickerListener) :
    ListAdapter<Int, StickerViewHolder>(DiffUtils.INT_DIFF_CALLBACK) {

    init {
        submitList(Data.stickers)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): StickerViewHolder {
        return StickerViewHolder(
            CardStickerBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(
        holder: StickerViewHolder,
        position: Int
    ) {
        // Takes the item from the holder's absolute adapter position, not from the position
        // argument.
        val sticker = getItem(holder.absoluteAdapterPosition)
        holder.setSticker(sticker)
        // The listener is replaced on every bind, so a recycled holder reports the sticker from
        // its latest bind.
        holder.itemView.setOnClickListener {
            stickerListener.onStickerClicked(sticker)
        }
    }
}
