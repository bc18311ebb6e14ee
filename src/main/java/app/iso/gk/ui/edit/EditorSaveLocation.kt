/*
 * Holds an optional folder chosen by the user for saved edits. The folder is picked by launching
 * `MainActivity` in picker mode and reading a path extra from its result. `path` survives activity
 * recreation through the saved state registry, and `defaultLabel` falls back to the settings value
 * and then to `FileUtil`'s default. `choose` stores a one-shot callback that runs after the picker
 * returns, whatever its result.
 */
package app.iso.gk.ui.edit

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.iso.gk.ui.MainActivity
import app.iso.gk.utils.FileUtil
import app.iso.gk.utils.SettingsSharedPrefs

internal class EditorSaveLocation(private val activity: AppCompatActivity) {
    /**
     * Null means no explicit choice for this session.
     */
    var path: String? = null

    val defaultLabel: String
        get() = SettingsSharedPrefs.getEditsSaveFolder(activity) ?: FileUtil.editedMediaRelativePath

    private var changed: (() -> Unit)? = null
    /**
     * Registered at construction, so this object must be created before the activity is started.
     */
    private val picker = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // An OK result without the extra sets `path` to null.
            path = result.data?.getStringExtra(EXTRA_SOURCE_PATH)
        }
        // Runs even when the picker is cancelled, then is cleared so each `choose` call fires its
        // callback once.
        changed?.invoke()
        changed = null
    }

    init {
        activity.savedStateRegistry.registerSavedStateProvider(KEY) {
            Bundle().apply { putString("path", path) }
        }
        activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onCreate(owner: LifecycleOwner) {
                // Null when there is no saved state, such as on a fresh start.
                path = activity.savedStateRegistry.consumeRestoredStateForKey(KEY)?.getString("path")
            }
        })
    }

    fun choose(update: () -> Unit) {
        changed = update
        picker.launch(Intent(activity, MainActivity::class.java).putExtra(EXTRA_SOURCE_PICKER, true))
    }

    fun reset() {
        path = null
    }

    private companion object {
        const val KEY = "editor_save_location"
        const val EXTRA_SOURCE_PATH = "app.iso.gk.SOURCE_PATH"
        const val EXTRA_SOURCE_PICKER = "app.iso.gk.SOURCE_PICKER"
    }
}
