/*
 * Shows the fixed color list from Data.colors as cards and keeps exactly one color checked.
 * Binding checks the card whose position equals positionSelected and records its holder. A click
 * unchecks that recorded holder, checks the clicked card, stores its position and reports the
 * color and position to colorListener.
 */
package app.iso.gk.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.ListAdapter

import app.iso.gk.databinding.CardColorBinding
import app.iso.gk.utils.ColorListener
import app.iso.gk.utils.Data
import app.iso.gk.utils.DiffUtils
import app.iso.gk.viewholder.ColorViewHolder

class ColorAdapter(private val colorListener: ColorListener) :
    ListAdapter<Int, ColorViewHolder>(DiffUtils.INT_DIFF_CALLBACK) {

    private var lastHolderClicked: ColorViewHolder? = null
    /**
     * Starts at COLOR_POSITION, so the seventh color (index 6) shows as checked before any click.
     */
    private var positionSelected = COLOR_POSITION

    companion object {
        const val COLOR_POSITION = 6
    }

    init {
        submitList(Data.colors)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorViewHolder {
        val binding = CardColorBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ColorViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ColorViewHolder, position: Int) {
        val holderPosition = holder.absoluteAdapterPosition
        val colorValue = getItem(holderPosition)
        holder.setColor(colorValue, holderPosition)
        if (positionSelected == holderPosition) {
            holder.showCheckIcon(true)
            lastHolderClicked = holder
        } else holder.showCheckIcon(false)


        holder.itemView.setOnClickListener {
            // Unchecking the recorded holder directly updates the old card without rebinding the
            // list.
            lastHolderClicked?.showCheckIcon(false)
            holder.showCheckIcon(true)
            positionSelected = holderPosition
            lastHolderClicked = holder
            colorListener.onColorClicked(colorValue, holderPosition)
        }
    }


}
