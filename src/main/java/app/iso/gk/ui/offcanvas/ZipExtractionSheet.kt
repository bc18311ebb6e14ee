/*
 * Shows a bottom sheet that hands a media item's uri to ZipExtractionModel for an extraction run,
 * hosting a shared Compose screen whose state comes from the model. The static show packs the uri,
 * display name and parent folder into arguments; onCreateView reads them back, initializes the
 * model, and wires the screen's callbacks to model methods and to a document-tree picker. While
 * the model reports busy, the sheet cannot be cancelled and ignores location and close requests.
 */
package app.iso.gk.ui.offcanvas

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.platform.rememberNestedScrollInteropConnection
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.viewModels
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.SharedAndroidTheme
import app.obvoto.shared.screens.ZipExtractionContent
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.io.File

class ZipExtractionSheet : BottomSheetDialogFragment() {
    private val model by viewModels<ZipExtractionModel>()

    /**
     * Registered as a field so the launcher exists before the fragment starts; a cancelled pick
     * delivers null, which is ignored.
     */
    private val picker = registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree(),
    ) { uri ->
        if (uri != null) model.chooseLocation(uri)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val args = requireArguments()
        // A missing source argument throws here, while parent may stay null and name falls back to
        // empty.
        val source = Uri.parse(requireNotNull(args.getString("source")))
        val parent = args.getString("parent")
        val name = args.getString("name") ?: ""
        model.initialize(name = name, parent = parent)
        return ComposeView(inflater.context).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            ViewCompat.setOnApplyWindowInsetsListener(this) { _, windowInsets ->
                val bars = windowInsets.getInsets(
                    WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime(),
                )
                // Top padding is dropped, and 24dp is added below the bars or keyboard; at density
                // 2.0 that is 48 extra pixels.
                setPadding(bars.left, 0, bars.right, bars.bottom + (24f * resources.displayMetrics.density).toInt())
                windowInsets
            }
            setContent {
                val state by model.ui.collectAsState()

                // Block dismissal while the extraction is running.
                LaunchedEffect(state.busy) { isCancelable = !state.busy }

                SharedAndroidTheme(this) {
                    // After run, cancelability is set at once from the model's current state
                    // instead of waiting for the LaunchedEffect to react.
                    ZipExtractionContent(
                        state = state,
                        onModeChange = model::selectMode,
                        onNameChange = model::setFolderName,
                        onChooseLocation = { if (!model.ui.value.busy) picker.launch(model.tree) },
                        onExtract = {
                            model.run(source, parent)
                            isCancelable = !model.ui.value.busy
                        },
                        onClose = { if (!model.ui.value.busy) dismiss() },
                        { },
                        modifier = Modifier.nestedScroll(rememberNestedScrollInteropConnection()),
                    )
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Fully expand the sheet.
        (dialog as? BottomSheetDialog)?.behavior?.state =
            BottomSheetBehavior.STATE_EXPANDED
        // Asks for insets again so the listener re-pads the view once the dialog window is
        // showing.
        view?.let { ViewCompat.requestApplyInsets(it) }
    }

    companion object {
        fun show(manager: FragmentManager, item: MediaItemObj) {
            val source = item.uri ?: return
            // Skips showing after state is saved, which would make show throw, and avoids a second
            // copy under the same tag.
            if (manager.isStateSaved || manager.findFragmentByTag(TAG) != null) return
            val parent = item.folderPath
                ?: (source.takeIf { it.scheme == "file" }?.path?.let { s ->
                    File(s).parent
                })
            ZipExtractionSheet().apply {
                arguments = Bundle().apply {
                    putString("source", source.toString())
                    // The raw name is preferred over the display name when present.
                    putString("name", item.nameRaw ?: item.name)
                    putString("parent", parent)
                }
            }.show(manager, TAG)
        }

        private const val TAG = "extract-zip"
    }
}
