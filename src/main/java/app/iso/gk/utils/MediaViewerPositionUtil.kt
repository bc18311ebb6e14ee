package app.iso.gk.utils

import android.content.Context

object MediaViewerPositionUtil {
    
    /**
     * No adapter position is an ad; position 0 maps directly to media index 0.
     */
    fun isAdPosition(position: Int, context: Context): Boolean = false
    
    /**
     * Media indices map one-to-one to adapter positions.
     */
    fun getAdapterPositionForMediaIndex(mediaIndex: Int, context: Context): Int = mediaIndex
    
    /**
     * Returns the media list index for an adapter position.
     */
    fun getMediaIndex(position: Int, context: Context): Int = position
    
    /**
     * Returns the adapter item count for the given media count.
     */
    fun getItemCount(mediaCount: Int, context: Context): Int = mediaCount
}
