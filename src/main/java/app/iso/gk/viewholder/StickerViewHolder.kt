/*
 * setSticker has Glide load the given drawable resource id into the sticker card's image view.
 */
package app.iso.gk.viewholder

import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.databinding.CardStickerBinding
import com.bumptech.glide.Glide

class StickerViewHolder(val binding: CardStickerBinding) : RecyclerView.ViewHolder(binding.root) {

    fun setSticker(imgRes: Int) {
        binding.imgSticker.apply {
            Glide.with(context).load(imgRes).into(this)
        }
    }

}
