/*
 * Stores which transfer dialogs and dialog stages the user wants to see, in a private
 * SharedPreferences file, and answers whether a given stage should appear. stage() looks for an
 * explicit per-stage key first. If there is none, it falls back to per-plugin flags for move,
 * copy, deletion, duplicate scan and named plugins. The two skip keys are stored inverted, so true
 * means hidden. Each setter writes with apply() and then notifies listeners such as
 * TransferCompletion, ActiveOperationDock or DuplicateScanCompletion, so visible UI can re-check
 * what to show.
 */
package app.iso.gk.utils

import android.content.Context
import android.content.SharedPreferences
import app.iso.gk.sync.SyncPreferences
import app.obvoto.shared.controls.DialogPlugin
import app.obvoto.shared.controls.DialogStage

/** User choices for which operation dialogs and stages are shown. */
object TransferDialogPrefs {
    private const val PREFS = "transfer-dialogs"
    private const val SKIP_DIALOGS = "skip-move-copy-dialogs"
    private const val SKIP_DELETION = "skip-duplicate-delete-progress"

    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Reads an inverted skip key with default false, so an absent key counts as enabled.
     */
    private fun enabled(context: Context, key: String): Boolean =
        !context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(key, false)

    /**
     * Stores the negation so the key keeps its skip meaning, then notifies listeners.
     */
    private fun setEnabled(context: Context, key: String, enabled: Boolean) {
        prefs(context).edit().putBoolean(key, !enabled).apply()
        changed(context)
    }

    private fun changed(context: Context) {
        // Posts a fresh nanoTime stamp so each change differs from the previous value observers
        // saw.
        TransferCompletion.visibilityChanges.postValue(System.nanoTime())
        ActiveOperationDock.noticePreferencesChanged(context)
    }

    /**
     * Resolution order is the explicit stage key, then the START default, then the per-plugin
     * fallback. For example, SCAN at PROGRESS with no stored key returns false whatever
     * duplicateEnabled says, while SHARE at START reads the quickshare plugin flag.
     */
    fun stage(c: Context, plugin: DialogPlugin, stage: DialogStage): Boolean {
        val p = prefs(c)
        val key = plugin.key(stage)
        if (p.contains(key)) return p.getBoolean(key, true)
        // With no stored key, START stages are hidden for every plugin except SYNC and SHARE.
        if (stage == DialogStage.START && plugin !in setOf(DialogPlugin.SYNC, DialogPlugin.SHARE)) {
            return false
        }
        return when (plugin) {
            DialogPlugin.MOVE -> moveEnabled(c)
            DialogPlugin.COPY -> copyEnabled(c)
            DialogPlugin.DELETE -> deletionEnabled(c)
            DialogPlugin.SCAN -> duplicateEnabled(c) && stage != DialogStage.PROGRESS
            DialogPlugin.SHARE -> pluginEnabled(c, "quickshare")
            DialogPlugin.SYNC -> !SyncPreferences.hidden(c)
            DialogPlugin.ORGANIZE -> pluginEnabled(c, "organizer")
            DialogPlugin.PHOTO_EDIT, DialogPlugin.VIDEO_EDIT -> stage != DialogStage.PROGRESS
            else -> true
        }
    }

    /**
     * Writes the key that stage() checks first, so this value overrides every fallback for that
     * stage.
     */
    fun setStage(c: Context, plugin: DialogPlugin, stage: DialogStage, value: Boolean) {
        prefs(c).edit().putBoolean(plugin.key(stage), value).apply()
        changed(c)
        DuplicateScanCompletion.refreshNoticeVisibility()
    }

    /**
     * An explicit show-move value wins; otherwise the shared skip key decides, which also governs
     * copy.
     */
    fun moveEnabled(context: Context) =
        if (prefs(context).contains("show-move")) prefs(context).getBoolean("show-move", true)
        else enabled(context, SKIP_DIALOGS)

    fun copyEnabled(context: Context) =
        if (prefs(context).contains("show-copy")) prefs(context).getBoolean("show-copy", true)
        else enabled(context, SKIP_DIALOGS)

    fun setMoveEnabled(c: Context, value: Boolean) {
        prefs(c).edit().putBoolean("show-move", value).apply()
        changed(c)
    }

    fun setCopyEnabled(c: Context, value: Boolean) {
        prefs(c).edit().putBoolean("show-copy", value).apply()
        changed(c)
    }
    /**
     * Picks the copy flag when copy is true and the move flag otherwise.
     */
    fun enabled(context: Context, copy: Boolean) = if (copy) copyEnabled(context) else moveEnabled(context)

    fun duplicateEnabled(c: Context) = prefs(c).getBoolean("show-duplicate-scan", true)

    /**
     * Notifies DuplicateScanCompletion and ActiveOperationDock directly rather than through
     * changed().
     */
    fun setDuplicateEnabled(c: Context, value: Boolean) {
        prefs(c).edit().putBoolean("show-duplicate-scan", value).apply()
        DuplicateScanCompletion.refreshNoticeVisibility()
        ActiveOperationDock.noticePreferencesChanged(c)
    }

    fun pluginEnabled(c: Context, plugin: String) = prefs(c).getBoolean("show-plugin-$plugin", true)

    fun setPluginEnabled(c: Context, plugin: String, value: Boolean) {
        prefs(c).edit().putBoolean("show-plugin-$plugin", value).apply()
        DuplicateScanCompletion.refreshNoticeVisibility()
        ActiveOperationDock.noticePreferencesChanged(c)
    }

    /**
     * True only when both move and copy dialogs are shown.
     */
    fun enabled(context: Context) = moveEnabled(context) && copyEnabled(context)

    /**
     * Writes the skip key and both explicit keys. Because the explicit keys take precedence in
     * moveEnabled and copyEnabled, they are what decide the result, and changed() runs three
     * times.
     */
    fun setEnabled(context: Context, enabled: Boolean) {
        setEnabled(context, SKIP_DIALOGS, enabled)
        setMoveEnabled(context, enabled)
        setCopyEnabled(context, enabled)
    }

    /**
     * Deletion has no explicit key, so only the inverted skip key controls it.
     */
    fun deletionEnabled(context: Context) = enabled(context, SKIP_DELETION)

    fun setDeletionEnabled(context: Context, enabled: Boolean) {
        setEnabled(context, SKIP_DELETION, enabled)
    }
}
