/*
 * Hosts two automation pages, chosen by a tab row or by swiping, and shows the chosen page's child
 * fragment in an embedded container. It runs either as a full-screen dialog or as a navigation
 * destination, and `showsDialog` picks the close path, the window insets and the bottom bar. The
 * Compose header, tabs and settings button copy their colors and fonts from native views built
 * only to be measured. `selected` is Compose state that both the tabs and `openPage` read, and it
 * is saved across recreation. The swipe layout is wired only in `onViewCreated`, after `view`
 * exists.
 */
package app.iso.gk.ui.offcanvas

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentContainerView
import androidx.navigation.fragment.NavHostFragment
import app.iso.gk.R
import app.iso.gk.ui.custom.SwipeTabsLayout
import app.iso.gk.utils.ExpandedHeaderActions
import app.iso.gk.utils.ToolBottomNavigation
import app.obvoto.shared.controls.HeaderAction
import app.obvoto.shared.controls.PageActionButton
import app.obvoto.shared.controls.ScreenHeader
import app.obvoto.shared.controls.SectionTabs
import app.obvoto.shared.screens.AutomationsLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors

class AutomationsPage : DialogFragment() {
    /**
     * Order matters: the first entry maps to `AutoOrganizeSheet` and the "organizer" settings
     * page, and any other entry maps to the duplicate-scan page.
     */
    private val pages = listOf("Auto Organize", "Auto Duplicate Scan")
    /**
     * Compose state, so the tab row recomposes whenever `select` changes it.
     */
    private var selected by mutableStateOf(pages.first())
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.AppTheme)
        // With no saved bundle or key, the first page is used.
        selected = savedInstanceState?.getString("page") ?: pages.first()
    }
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("page", selected)
    }
    fun close() {
        // A dialog is dismissed, while a navigation destination pops its own back-stack entry.
        if (showsDialog) dismiss() else NavHostFragment.findNavController(this).popBackStack()
    }
    fun settings() {
        // The tag lookup stops repeated taps from stacking a second settings sheet.
        if (childFragmentManager.findFragmentByTag("automation-page-settings") == null) {
            SettingsOffCanvas().apply {
                arguments = Bundle().apply { putString("initialPage", if (selected == pages.first()) "organizer" else "automation") }
            }.show(childFragmentManager, "automation-page-settings")
        }
    }
    /**
     * Reselecting the current page returns early, so the child fragment is not replaced again.
     */
    fun select(page: String) { if (page != selected) { selected = page; updateSwipe(); openPage() } }
    /**
     * Before `onCreateView` returns, `view` is null and the cast makes this a no-op.
     */
    private fun updateSwipe() { (view as? SwipeTabsLayout)?.pages(pages, selected, this::select) }
    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, saved: Bundle?): View {
        val context = requireContext()
        val content = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; ExpandedHeaderActions.applyPageBackground(this) }
        // Resolves a theme attribute through the context of `content`.
        fun colorOf(attr: Int) = Color(MaterialColors.getColor(content, attr))
        // Text style mirroring a native view's color, size and typeface.
        fun TextView.titleStyle(density: Density) = TextStyle(
            color = Color(currentTextColor),
            fontSize = with(density) { textSize.toSp() },
            fontFamily = FontFamily(typeface),
        )
        // A throwaway toolbar supplies the platform title TextView, whose look the Compose header copies.
        val toolbar = MaterialToolbar(context).apply { title = "Automations" }
        // `first` throws if the toolbar has no TextView whose text matches exactly.
        val title = (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<TextView>().first { it.text == "Automations" }
        // Never added to a layout; it only supplies a typeface for the tabs and the settings
        // label.
        val primary = MaterialButton(context, null, R.attr.materialButtonOutlinedStyle)
        val primaryColor = colorOf(R.attr.colorPrimary)
        val outlineColor = colorOf(R.attr.colorOutline)
        // Captures the fragment, because inside the `ComposeView.apply` block `this` means the
        // view.
        val view = this
        content.addView(
            ComposeView(context).apply {
                tag = "shared.automations.page"
                // The composition lives as long as the view tree's lifecycle, not the window
                // attachment.
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
                setContent {
                    val density = LocalDensity.current
                    AutomationsLayout(
                        header = { ScreenHeader("Automations", title.titleStyle(density), Modifier.height(56.dp).padding(start = 4.dp, end = 16.dp), 0.dp, leading = { HeaderAction("Back", view::close, icon = { Icon(painterResource(R.drawable.ic_go_back), null, Modifier.size(24.dp), Color(title.currentTextColor)) }); Spacer(Modifier.width(20.dp)) }) },
                        tabs = { SectionTabs(pages, selected, view::select, textStyle = TextStyle(fontFamily = FontFamily(primary.typeface)), accent = primaryColor) },
                        content = { modifier ->
                            AndroidView(
                                modifier = modifier,
                                factory = { factoryContext ->
                                    FragmentContainerView(factoryContext).apply {
                                        // `openPage` replaces into this id, and the post block
                                        // below looks the child up by it.
                                        id = R.id.automationPageContent
                                        // Once attached, reattach a restored page's view or open the selected page.
                                        post {
                                            // Fragment transactions after state is saved would
                                            // throw, so the post does nothing then.
                                            if (!isAdded || childFragmentManager.isStateSaved) return@post
                                            val existing = childFragmentManager.findFragmentById(id)
                                            // After recreation, the manager may restore the child
                                            // while its view still belongs to no parent, so that
                                            // view is added here instead of replacing the
                                            // fragment.
                                            if (existing == null) openPage()
                                            else if (existing.view?.parent == null) existing.view?.let { addView(it) }
                                        }
                                    }
                                },
                            )
                        },
                        actions = {
                            MaterialTheme(colorScheme = lightColorScheme(primary = primaryColor, outline = outlineColor)) {
                                // The label copies the outlined button's font but recolors it with
                                // the primary color.
                                PageActionButton("Settings", view::settings, primary.titleStyle(density).copy(color = primaryColor), accessibilityLabel = "Automation settings")
                            }
                        },
                        footer = { if (view.showsDialog) ToolBottomNavigation.Content(requireActivity(), R.id.toolsAutomation) { action -> view.dismiss(); action() } },
                    )
                }
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f),
        )
        // Only in dialog mode does the content pad itself by the system-bar insets, and it returns
        // them unconsumed.
        if (showsDialog) ViewCompat.setOnApplyWindowInsetsListener(content) { v, insets -> insets.getInsets(WindowInsetsCompat.Type.systemBars()).let { v.setPadding(it.left, it.top, it.right, it.bottom) }; insets }
        // The root is the swipe layout that `updateSwipe` later finds by casting `view`.
        return SwipeTabsLayout(context).also { it.addView(content, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)) }
    }
    /**
     * This is the earliest point where `view` is set, so swipe paging is wired here.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) { super.onViewCreated(view, savedInstanceState); updateSwipe() }
    private fun openPage() {
        if (childFragmentManager.isStateSaved) return
        // The organize sheet gets an embedded flag, while the duplicate page takes no arguments.
        val page = if (selected == pages.first()) AutoOrganizeSheet().apply { arguments = Bundle().apply { putBoolean("automationEmbedded", true) } } else AutoDuplicateScanPage()
        // `commit` is asynchronous, and `replace` removes whichever page fragment held the
        // container before.
        childFragmentManager.beginTransaction().replace(R.id.automationPageContent, page).commit()
    }
    /**
     * In dialog mode the window is stretched to full screen, and in navigation mode `dialog` is
     * null, so nothing happens.
     */
    override fun onStart() { super.onStart(); dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) }
}
