/*
 * Shows the photo or video viewer controls in a dialog styled as an off-canvas panel on the end
 * edge. The dialog asks its parent fragment, or else its activity, for a Controls bundle of
 * callbacks, and shows only a message if none is available. A grouped menu's column is moved out
 * of its own scroll view into a Compose layout, next to the shared controls for the page named by
 * the "page" argument. onStart then sizes and places the window, and show() skips duplicate shows
 * and shows after state is saved.
 */
package app.iso.gk.ui.offcanvas

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.viewinterop.AndroidView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.iso.gk.R
import app.iso.gk.billing.ProSheet
import app.obvoto.shared.screens.ViewerAdjustmentLayout
import app.obvoto.shared.screens.ViewerAdjustmentPage
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class ViewerControlsSheet : DialogFragment() {

    interface Host {
        fun viewerControls(): Controls?
    }

    /**
     * Zoom and mute state are read through callbacks each time they are needed, so the host keeps
     * ownership of the values; playback and ab are optional and default to null.
     */
    data class Controls(
        val video: Boolean,
        val zoom: () -> Float,
        val setZoom: (Float) -> Unit,
        val muted: () -> Boolean,
        val mute: () -> Unit,
        val playback: (() -> Unit)? = null,
        val ab: (() -> Unit)? = null,
    )

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val c = requireContext()
        /**
         * The parent fragment is checked first. If neither it nor the activity implements Host, or
         * viewerControls() returns null, the fallback message dialog is returned.
         */
        val host = parentFragment as? Host ?: activity as? Host
        val controls = host?.viewerControls()
            ?: return MaterialAlertDialogBuilder(c)
                .setMessage("Reopen media controls")
                .setPositiveButton(android.R.string.ok, null)
                .create()
        val menu = GroupedMenuUi(c).apply {
            // The pro card opens ProSheet through the parent fragment manager.
            proCard { ProSheet.showOnce(parentFragmentManager) }
            SheetNavigationActions.addTo(this, this@ViewerControlsSheet)
        }
        // The column is hosted inside the Compose layout instead of the menu's own scroll view.
        menu.scroll.removeView(menu.column)
        val activity = requireActivity()
        /**
         * The route comes from the arguments that show() puts under "page".
         */
        val page = ViewerAdjustmentPage.fromRoute(arguments?.getString("page"))
        // Unattached TextView used only to read the default text appearance.
        val labelSize = TextView(c)
        val content = ComposeView(c).apply {
            // The composition is disposed when the view leaves the window, so the dialog's content
            // is not kept alive after dismissal.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            // These values are raw pixels, not dp.
            setPadding(24, 16, 24, 16)
            setContent {
                val density = LocalDensity.current
                // The factory hands back the already built menu column, remembered per menu. An
                // Android view may have only one parent, which is why it was first removed from
                // menu.scroll.
                val navigation: @Composable (() -> Unit) = {
                    val factory = remember(menu) { { _: Context -> menu.column } }
                    AndroidView(
                        factory = factory,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // The gesture text copies the default TextView colour, typeface and size; the size
                // is converted from pixels to sp with the current density.
                ViewerAdjustmentLayout(
                    navigation = navigation,
                    gestureTextStyle = TextStyle(
                        color = Color(labelSize.currentTextColor),
                        fontSize = with(density) { labelSize.textSize.toSp() },
                        fontFamily = FontFamily(labelSize.typeface),
                    ),
                    gesturePadding = PaddingValues(
                        top = with(density) { 8.toDp() },
                        bottom = with(density) { 12.toDp() },
                    ),
                ) {
                    // this@apply passes the hosting ComposeView itself.
                    SharedViewerControls.Content(this@apply, page, controls, activity)
                }
            }
        }
        /**
         * The outer ScrollView lets the whole panel scroll when it is taller than the window.
         */
        val scroll = ScrollView(c).apply { addView(content) }
        return MaterialAlertDialogBuilder(c)
            .setTitle(if (controls.video) "Video controls" else "Photo controls")
            .setView(scroll)
            .setNegativeButton("Close", null)
            .create()
    }

    override fun onStart() {
        super.onStart()
        // Without a dialog window there is nothing to size yet.
        val window = dialog?.window ?: return
        val metrics = resources.displayMetrics
        // The width is the smaller of the screen width and the panel dimension. For example, a 720
        // px screen with a 960 px dimension gives 720 px; the height always fills the screen.
        window.setLayout(
            minOf(metrics.widthPixels, resources.getDimensionPixelSize(R.dimen.settings_off_canvas_width)),
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        window.setGravity(Gravity.END)
        window.setDimAmount(0.45f)
        window.attributes = window.attributes.apply {
            windowAnimations = R.style.SettingsOffCanvasAnimation
        }
    }

    companion object {
        const val TAG = "viewer-controls"

        fun show(manager: FragmentManager, page: String) {
            // Showing after state is saved would make the fragment transaction throw, and the tag
            // check keeps a second sheet from stacking on the first.
            if (manager.isStateSaved || manager.findFragmentByTag(TAG) != null) return
            ViewerControlsSheet().also {
                it.arguments = Bundle().apply { putString("page", page) }
            }.show(manager, TAG)
        }
    }
}
