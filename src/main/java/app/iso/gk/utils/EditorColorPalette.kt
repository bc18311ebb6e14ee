/*
 * Holds the fixed color choices for editor pickers as packed ARGB Int values.
 */
package app.iso.gk.utils

import android.graphics.Color

object EditorColorPalette {
    val defaults = listOf(
        0xFFFFFFFF.toInt(), Color.WHITE, Color.BLACK, 0xFF36474F.toInt(), 0xFF546F7A.toInt(), 0xFF90A4AD.toInt(),
        0xFFEE534F.toInt(), 0xFFFF7143.toInt(), 0xFFFFA827.toInt(), 0xFFFFC928.toInt(), 0xFFFFEE58.toInt(), 0xFFD4E056.toInt(),
        0xFF9CCC66.toInt(), 0xFF66BB6A.toInt(), 0xFF26A59A.toInt(), 0xFF25C6DA.toInt(), 0xFF28B6F6.toInt(), 0xFF42A5F6.toInt(),
        0xFF1D89E4.toInt(), 0xFF5C6BC0.toInt(), 0xFF7E57C2.toInt(), 0xFFAA47BC.toInt(), 0xFFEC407A.toInt()
    )
    /**
     * distinct() keeps the first occurrence of each repeated value, so the tint list is red
     * followed by each default color once.
     */
    val photoTints = listOf(Color.RED) + defaults.distinct()
}
