/*
 * Connects EmptyFoldersModel to a SharedEmptyFoldersBody, which receives the model's callbacks
 * and, while the activity is started, each new model state through render. Folders come from two
 * pickers, the app's own album picker and the system tree picker, and both feed model.folder.
 * Scan, stop and history actions are passed straight through to the model or to
 * HistoryRecycleUndo.
 */
package app.iso.gk.ui

import android.content.Intent
import android.os.Bundle
import android.provider.DocumentsContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.iso.gk.utils.HistoryRecycleUndo
import app.iso.gk.utils.StorageTreePath
import app.obvoto.shared.screens.EmptyFoldersLayout
import kotlinx.coroutines.launch

/** Finds empty folders under the chosen folders and moves them to the Recycle Bin. */
class EmptyFoldersActivity : ThemedActivity() {
    private val model: EmptyFoldersModel by viewModels()
    /**
     * Created in onCreate before setToolPage and the collector use it, so both always find it set.
     */
    private lateinit var body: SharedEmptyFoldersBody

    /** A folder chosen in the app's own album picker comes back as a path extra. */
    private val folderPicker = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) result.data?.getStringExtra(MainActivity.EXTRA_SOURCE_PATH)?.let(model::folder)
    }

    /** A system tree is turned into its path on this device; other providers cannot be scanned. */
    private val systemPicker = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        uri ?: return@registerForActivityResult
        // A resolve that throws, for example for a URI that is not a tree, or that yields null
        // ends in the error message instead of adding a folder.
        runCatching { StorageTreePath.resolve(this, uri.authority, DocumentsContract.getTreeDocumentId(uri)) }.getOrNull()
            ?.let(model::folder) ?: model.reportError("Choose a folder on this device or its SD card")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Seeded with the current state, so the first frame has content before the collector
        // delivers anything.
        body = SharedEmptyFoldersBody(
            this,
            model.state.value,
            onAdd = {
                folderPicker.launch(Intent(this, SourceFolderPickerActivity::class.java)
                    .putExtra(MainActivity.EXTRA_SOURCE_PICKER, true)
                    .putExtra(MainActivity.EXTRA_START_ALBUMS_TAB, true))
            },
            onSystem = { systemPicker.launch(null) },
            onRemove = model::remove,
            onMarkers = model::markers,
            onRun = model::run,
            onStop = model::stop,
            onHistory = { HistoryRecycleUndo.showEmptyFolders(this) },
        )
        setToolPage {
            EmptyFoldersLayout(
                header = { ToolScreenHeader(this, "Empty folders", ::finish) },
                content = { body.RenderContent(it) },
            )
        }
        // Collects only while started; render is called again for each emitted state.
        lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.STARTED) { model.state.collect(body::render) } }
    }
}
