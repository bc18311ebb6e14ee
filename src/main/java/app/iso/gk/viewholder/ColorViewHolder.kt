package app.iso.gk.viewholder

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.databinding.CardColorBinding
import app.iso.gk.utils.ColorUtil

class ColorViewHolder(val binding: CardColorBinding) : RecyclerView.ViewHolder(binding.root) {

    /**
     * Set the background color of the item.
     * @param color The color to set. At position 0, the rainbow gradient is used.
     * @param position The position of the item, 0 represents the rainbow gradient.
     */
    fun setColor(color: Int, position: Int) {
        // Position 0 ignores the color argument.
        if (position == 0) {
            binding.imgColor.background = ColorUtil.rainbowGradient
        } else {
            // Replaces any gradient left from position 0 when this holder is recycled.
            binding.imgColor.setBackgroundColor(color)
        }
    }

    /**
     * Show or hide the check icon on the item.
     * @param show True to show the check icon, false to hide it.
     */
    fun showCheckIcon(show: Boolean) {
        binding.imgColorUsed.visibility = if (show) View.VISIBLE else View.GONE
    }

}
