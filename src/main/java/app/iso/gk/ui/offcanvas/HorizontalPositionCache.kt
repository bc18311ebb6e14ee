package app.iso.gk.ui.offcanvas

import android.os.Parcelable

// Access-ordered map that keeps at most 128 saved scroll states, dropping the least recently used.
internal class HorizontalPositionCache : LinkedHashMap<String, Parcelable>(128, 0.75f, true) {
    /**
     * Checked after every put, so adding a 129th key evicts the least recently read or written
     * one.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Parcelable>?): Boolean = size > 128
}
