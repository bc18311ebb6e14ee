/*
 * Shows a bottom sheet that explains Pro, holds a status line and offers buttons to subscribe or
 * to open the restore sheet. render draws the status from ProAccess when Pro is active and
 * otherwise from the billing state's price and message. The status is redrawn when ProAccess
 * reports a change and whenever the billing state emits while the view is started. The observer
 * handle and view references are released in onDestroyView, so no later callback reaches a
 * destroyed view.
 */
package app.iso.gk.billing

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.iso.gk.ui.offcanvas.GroupedMenuUi
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.io.Closeable
import kotlinx.coroutines.launch

/**
 * The Pro upsell: what Pro lifts, the Google Play checkout and the way to Restore purchases. It
 * only shows the entitlement ProAccess reports; it grants nothing itself.
 */
class ProSheet : BottomSheetDialogFragment() {
    companion object {
        const val TAG = "obvoto-pro"

        /** Opens the sheet unless one is already shown in this manager. */
        fun showOnce(manager: FragmentManager) {
            // Looking up the tag first keeps a second sheet from stacking over one already added.
            if (manager.findFragmentByTag(TAG) == null) ProSheet().show(manager, TAG)
        }
    }

    /**
     * Held only between onCreateView and onDestroyView; render changes nothing while it is null.
     */
    private var status: TextView? = null
    private var entitlement: Closeable? = null

    private fun render() {
        val state = ProBilling.state.value
        // Without an active entitlement the price and message are each optional, and with neither
        // the status is empty.
        status?.text = if (ProAccess.active) "Pro is active on this device. ${ProAccess.deviceCapacityMessage()}."
        else listOfNotNull(state.price?.let { "$it per month" }, state.message).joinToString("\n")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View {
        val menu = GroupedMenuUi(requireContext())
        menu.header("obvoTo Pro") { dismiss() }
        menu.column.addView(TextView(requireContext()).apply {
            text = "No ads, no export watermark, unlimited duplicate scans, organizer pairings and profiles, and more devices and folder pairs for sync."
            textSize = 14f
            setPadding(0, menu.dp(12), 0, menu.dp(12))
        })
        status = TextView(requireContext()).apply {
            textSize = 14f
            // A polite live region lets screen readers announce status changes.
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            setPadding(0, 0, 0, menu.dp(12))
            menu.column.addView(this)
        }
        menu.navigationButton("Subscribe") { ProBilling.buy(requireActivity()) }
        menu.navigationButton("Restore purchases") { ProRestoreSheet().show(parentFragmentManager, "obvoto-pro-restore") }
        // First draw, before the observers are attached in onViewCreated.
        render()
        return menu.scroll
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Entitlement changes may arrive on any thread; the status is redrawn on the view's thread.
        entitlement = ProAccess.observe { view.post { render() } }
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) { ProBilling.state.collect { render() } }
        }
        // Asks billing for fresh state; the collector above redraws when it arrives.
        ProBilling.refresh()
    }

    override fun onStart() {
        super.onStart()
        (dialog as? BottomSheetDialog)?.behavior?.apply {
            // Opens fully, and dragging down skips the half-open state.
            state = BottomSheetBehavior.STATE_EXPANDED
            skipCollapsed = true
        }
    }

    override fun onDestroyView() {
        // Closing the handle stops ProAccess from posting renders to a view that is gone.
        entitlement?.close()
        entitlement = null
        status = null
        super.onDestroyView()
    }
}
