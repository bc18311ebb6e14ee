package app.iso.gk.ui.offcanvas

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.MutableState
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.viewer.GridNativeAds
import app.iso.gk.viewmodel.DuplicateFinderViewModel
import app.obvoto.shared.screens.DuplicateScanTotals
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton

class DuplicateFinderSheet : BottomSheetDialogFragment() {

    // Views
    private var status: TextView? = null
    private var matchingInfo: TextView? = null
    private var allowancePro: Button? = null
    private var close: Button? = null
    private var cancel: Button? = null
    private var scanAgain: Button? = null
    private var pause: Button? = null
    private var review: Button? = null
    private var qualityButton: MaterialButton? = null
    private lateinit var rows: ResultRows
    private var resultsFooter: View? = null
    private var resultList: RecyclerView? = null
    private var done: Button? = null

    // Media items the scan runs over
    private var input: List<MediaItemObj>? = null

    private var previewOwner: Long = 0L
    private var lastRunning = false
    private var lastBusy = false
    /**
     * Registered as a property initializer so registration happens during construction, before the
     * fragment is created, as the AndroidX result API requires. The callback is empty, so the
     * grant result is ignored.
     */
    private val notificationPermission: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    private val horizontalPositions = HorizontalPositions()

    /**
     * Unlike the launcher above, this one starts unassigned; reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var compare: ActivityResultLauncher<Intent>
    internal var groups: List<List<DuplicateFinderViewModel.Entry>> = emptyList()
    private var recommended: List<DuplicateFinderViewModel.Entry> = emptyList()
    private var lastKeeps: Set<String> = emptySet()
    private var rerunPending = false

    private lateinit var batchStrip: SharedResultRow
    private lateinit var resultsHeading: SharedResultRow

    /**
     * These lateinit states, like rows and the shared rows above, throw if read before they are
     * assigned.
     */
    private lateinit var batchStripState: MutableState<BatchStripState>
    private lateinit var resultsHeadingState: MutableState<ResultsHeadingState>
    private lateinit var showPauseAction: MutableState<Boolean>
    private lateinit var showStopAction: MutableState<Boolean>
    private lateinit var scanTotals: MutableState<DuplicateScanTotals>
    private lateinit var scanTitle: MutableState<String>
    /**
     * These start null and partialGeneration starts at zero, so nothing partial is held until they
     * are set.
     */
    private var partialSignature: Any? = null
    private var partialGroups: List<List<DuplicateFinderViewModel.Entry>>? = null
    private var partialKeeps: Set<String>? = null
    private var partialGeneration = 0
    private var observedModel: DuplicateFinderViewModel? = null
    private var resultAds: GridNativeAds? = null
    private var renderState: ((DuplicateFinderViewModel.State) -> Unit)? = null

    /**
     * Holds one float per control, each starting at 0f; the single instance above is a val and is
     * never replaced.
     */
    private class HorizontalPositions {
        var title = 0f
        var quality = 0f
        var cancel = 0f
        var scanAgain = 0f
        var close = 0f
        var pause = 0f
        var done = 0f
    }
}
