/*
 * Wraps a SharedPreferences so that all reads and listener calls go straight to the source while
 * writes pass through a gating editor. The editor stages every change on the real editor, but
 * commit and apply only reach the source when BackupReadOnly.blocked is false. wrap keeps one
 * layer of wrapping however often it is called.
 */
package app.iso.gk.utils

import android.content.Context
import android.content.SharedPreferences

class BackupGuardedPreferences(
    private val context: Context,
    private val source: SharedPreferences
) : SharedPreferences {
    companion object {
        /**
         * Returning an existing wrapper unchanged avoids nesting, so the gate is checked once per
         * write.
         */
        fun wrap(c: Context, p: SharedPreferences): SharedPreferences =
            if (p is BackupGuardedPreferences) p else BackupGuardedPreferences(c, p)
    }

    override fun getAll(): MutableMap<String, *> = source.all
    override fun getString(key: String?, defValue: String?): String? = source.getString(key, defValue)
    override fun getStringSet(key: String?, defValues: MutableSet<String>?): MutableSet<String>? = source.getStringSet(key, defValues)
    override fun getInt(key: String?, defValue: Int): Int = source.getInt(key, defValue)
    override fun getLong(key: String?, defValue: Long): Long = source.getLong(key, defValue)
    override fun getFloat(key: String?, defValue: Float): Float = source.getFloat(key, defValue)
    override fun getBoolean(key: String?, defValue: Boolean): Boolean = source.getBoolean(key, defValue)
    override fun contains(key: String?): Boolean = source.contains(key)
    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) =
        source.registerOnSharedPreferenceChangeListener(listener)
    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) =
        source.unregisterOnSharedPreferenceChangeListener(listener)

    /**
     * Each call wraps a fresh underlying editor, so changes staged during a blocked period stay
     * only on that editor object.
     */
    override fun edit(): SharedPreferences.Editor = Editor(source.edit())

    // Writes are dropped while backup restore holds preferences read-only.
    private inner class Editor(private val source: SharedPreferences.Editor) : SharedPreferences.Editor {
        // Each put forwards at once and returns the wrapper, so chained calls still end at the
        // gated commit or apply.
        override fun putString(key: String?, value: String?): Editor = apply { source.putString(key, value) }
        override fun putStringSet(key: String?, values: MutableSet<String>?): Editor = apply { source.putStringSet(key, values) }
        override fun putInt(key: String?, value: Int): Editor = apply { source.putInt(key, value) }
        override fun putLong(key: String?, value: Long): Editor = apply { source.putLong(key, value) }
        override fun putFloat(key: String?, value: Float): Editor = apply { source.putFloat(key, value) }
        override fun putBoolean(key: String?, value: Boolean): Editor = apply { source.putBoolean(key, value) }
        override fun remove(key: String?): Editor = apply { source.remove(key) }
        override fun clear(): Editor = apply { source.clear() }
        // When blocked, the && short-circuits: source.commit is never called and the caller gets
        // false, as it would for a failed write.
        override fun commit(): Boolean = !BackupReadOnly.blocked && source.commit()
        override fun apply() {
            // apply reports nothing, so a blocked apply gives the caller no sign that the changes
            // were not saved.
            if (!BackupReadOnly.blocked) source.apply()
        }
    }
}
