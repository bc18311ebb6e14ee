package app.iso.gk.utils

import android.content.Context

object MediaTypeFilterPrefs {

    private const val FILE = "media_type_filters"

    // Only the stored filter types 1, 2 and 3 are valid; anything else means no filter.
    fun get(context: Context, scope: String): Int? = context
        .getSharedPreferences(FILE, Context.MODE_PRIVATE)
        .getInt(scope, 0)
        .takeIf { it == 2 || it == 1 || it == 3 }

    /**
     * null is stored as 0, which get reads back as no filter.
     */
    fun set(context: Context, scope: String, type: Int?) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putInt(scope, type ?: 0).apply()
    }
}
