package app.iso.gk.ui.edit

import android.content.res.Configuration
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import app.iso.gk.ui.ThemedActivity
import app.iso.gk.utils.ColorListener
import app.iso.gk.utils.Data
import app.obvoto.shared.screens.TextPreviewSpeed
import app.obvoto.shared.screens.TextScriptInput
import app.obvoto.shared.screens.TextSectionSelection
import app.obvoto.shared.screens.TextSectionsBar
import kotlin.math.roundToInt

class TextCompositionActivity : ThemedActivity(), ColorListener {
    private lateinit var stage: FrameLayout
    private var activeTab = 0
    private var processing = false
    private var video = false
    private var height = 0
    private val scriptFocusRequested = mutableStateOf(false)

    private val scriptValue = mutableStateOf(TextFieldValue())

    private val timingEnabled = mutableStateOf(false)
    private val previewRate = mutableFloatStateOf(1f)

    private var closeEffects: (() -> Unit)? = null
    private val colorSwatches = mutableListOf<Pair<TextView, Int>>()
    private val headerEntry = mutableStateOf(false)
    private val sectionUi: MutableState<TextSectionSelection>

    private fun addCaption(parent: LinearLayout, foreground: Int, label: String) {
        parent.addView(TextView(this).apply {
            text = label
            setTextColor(foreground)
            textSize = 13f
            setPadding(dp(8), dp(8), dp(8), dp(8))
        })
    }

    // The first entry opens the custom color picker; the others are fixed swatches.
    private fun colorChoices(foreground: Int, panel: Int): HorizontalScrollView {
        val chooser = LinearLayout(this)
        Data.colors.forEachIndexed { index, color ->
            val swatch = TextView(this).apply {
                gravity = Gravity.CENTER
                setTextColor(foreground)
                text = if (index == 0) "+" else ""
                textSize = 20f
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(if (index == 0) panel else color) }
            }
            chooser.addView(FrameLayout(this).apply {
                // The description shows the color as an unpadded hex ARGB int.
                contentDescription = if (index == 0) "Choose custom text color" else "Text color ${Integer.toHexString(color)}"
                isClickable = true
                isFocusable = true
                // Clicks are ignored while processing. The first entry also passes its Data.colors
                // value, even though it is drawn with the panel color.
                setOnClickListener { if (!processing) onColorClicked(color, index) }
                addView(swatch, FrameLayout.LayoutParams(dp(32), dp(32), Gravity.CENTER))
            }, LinearLayout.LayoutParams(dp(48), dp(48)))
            // Only the fixed swatches are recorded, so colorSwatches never holds the custom-picker
            // entry.
            if (index != 0) colorSwatches += swatch to color
        }
        return HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; addView(chooser) }
    }

    private fun timingHost(content: @Composable () -> Unit) = ComposeView(this).apply {
        // The composition is disposed once this view leaves the window, so a detached page does
        // not keep its composition alive.
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
        setContent(content)
    }

    companion object {
        @Composable
        private fun sectionsBarContent(activity: TextCompositionActivity, previewStyle: TextStyle, surface: Int, primary: Int) {
            val selection = activity.sectionUi.value
            val timing = activity.timingEnabled.value
            val surfaceColor = Color(surface)
            val primaryColor = Color(primary)
            // The callbacks are wrapped in remember so TextSectionsBar receives the same instances
            // on every recomposition.
            val select = remember(activity) { activity::selectFirstTab }
            val back = remember(activity) { activity::finishTimingAdjustment }
            val setTimingEnabled = remember(activity) { activity::setTimingEnabled }
            TextSectionsBar(
                selection = selection,
                timingEnabled = timing,
                previewStyle = previewStyle,
                surface = surfaceColor,
                primary = primaryColor,
                onContent = select,
                onPreview = back,
                onSpeed = setTimingEnabled,
            )
        }

        // Resizes the controls panel by a drag delta, keeping it at least 128dp tall.
        private fun dragPanel(activity: TextCompositionActivity, scroll: ScrollView, delta: Float) {
            // Drags are ignored while processing so the layout stays fixed during that work.
            if (!activity.processing) {
                // The upper bound is the combined height of the stage and the panel minus 120dp,
                // but never below the 128dp floor. For example, at density 1 with a 1000px stage
                // and a 400px panel, the bound is 1280px. The floor keeps coerceIn from getting an
                // inverted range on very short screens.
                val maxHeight = (activity.stage.height + scroll.height - activity.dp(120)).coerceAtLeast(activity.dp(128))
                val params = scroll.layoutParams
                // The delta is subtracted, so a negative (upward) drag makes the panel taller.
                params.height = (params.height - delta).roundToInt().coerceIn(activity.dp(128), maxHeight)
                scroll.layoutParams = params
            }
        }

        private fun selectTab(
            activity: TextCompositionActivity,
            scroll: ScrollView,
            heading: TextView,
            explanation: TextView,
            tabs: LinearLayout,
            pages: List<LinearLayout>,
            tabButtons: List<Button>,
            surface: Int,
            foreground: Int,
            primary: Int,
            panel: Int,
            index: Int,
        ) {
            // Any open effects UI and timing adjustment are closed before the tab state changes,
            // so they never outlive the tab they belong to.
            activity.closeEffects?.invoke()
            activity.finishTimingAdjustment()
            activity.activeTab = index
            val focused = index == 0
            // In portrait the panel takes a larger share of the screen while the content tab is open.
            if (activity.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
                val params = scroll.layoutParams
                // The height is a share of the screen height in dp, clamped to 220..460dp. On an
                // 800dp screen this gives 384dp for the content tab and 288dp otherwise. On a
                // 1000dp screen the content tab would get 480dp, which is capped at 460dp.
                params.height = activity.dp(
                    (activity.resources.configuration.screenHeightDp * (if (focused) 0.48f else 0.36f)).toInt().coerceIn(220, 460)
                )
                scroll.layoutParams = params
            }
            activity.headerEntry.value = focused
            // The heading and explanation are hidden only on the content tab, which also sets
            // headerEntry.
            listOf(heading, explanation).forEach { it.visibility = if (focused) View.GONE else View.VISIBLE }
            tabs.visibility = View.GONE
            // The index must be 0..2. Any other value throws here, and also at pages[index].
            heading.text = listOf("Text content", "Text timing", "Text style")[index]
            explanation.text = when (index) {
                1 -> if (activity.video) "Choose when text appears and disappears. The video stays full length."
                else "Choose when text appears and disappears in the saved video."
                2 -> "Choose the color and size for this text section."
                else -> "Add text, then drag it to position or resize it."
            }
            // A ScrollView holds only one direct child, so the old page must be removed before the
            // new one is added.
            scroll.removeAllViews()
            scroll.addView(pages[index])
            tabButtons.forEachIndexed { i, button ->
                button.setTextColor(if (i == index) surface else foreground)
                button.background = activity.rounded(if (i == index) primary else panel)
                button.isSelected = i == index
            }
        }

        private fun showContentTab(
            activity: TextCompositionActivity,
            scroll: ScrollView,
            heading: TextView,
            explanation: TextView,
            tabs: LinearLayout,
            pages: List<LinearLayout>,
            tabButtons: List<Button>,
            surface: Int,
            foreground: Int,
            primary: Int,
            panel: Int,
        ) {
            // Playback is paused before the content page is shown.
            activity.pause()
            selectTab(activity, scroll, heading, explanation, tabs, pages, tabButtons, surface, foreground, primary, panel, 0)
        }

        private fun showTimingTab(
            activity: TextCompositionActivity,
            scroll: ScrollView,
            heading: TextView,
            explanation: TextView,
            tabs: LinearLayout,
            pages: List<LinearLayout>,
            tabButtons: List<Button>,
            surface: Int,
            foreground: Int,
            primary: Int,
            panel: Int,
        ) {
            // Playback is paused and the script keyboard is dismissed before the timing page is
            // shown.
            activity.pause()
            activity.hideScriptKeyboard()
            selectTab(activity, scroll, heading, explanation, tabs, pages, tabButtons, surface, foreground, primary, panel, 1)
        }

        @Composable
        private fun scriptInputContent(activity: TextCompositionActivity, previewStyle: TextStyle, surface: Int, primary: Int) {
            val value = activity.scriptValue.value
            val timing = activity.timingEnabled.value
            val focusRequested = activity.scriptFocusRequested.value
            val surfaceColor = Color(surface)
            val primaryColor = Color(primary)
            val change = remember(activity) { activity::onLocalScriptChanged }
            // This clears the request once the input has taken focus, so the focus request fires
            // only once.
            val consumeFocus = remember(activity) { { activity.scriptFocusRequested.value = false } }
            TextScriptInput(
                value = value,
                timingEnabled = timing,
                focusRequested = focusRequested,
                previewStyle = previewStyle,
                surface = surfaceColor,
                primary = primaryColor,
                onValueChange = change,
                onFocusConsumed = consumeFocus,
            )
        }

        @Composable
        private fun speedControlsContent(activity: TextCompositionActivity, previewStyle: TextStyle, panel: Int) {
            val rate = activity.previewRate.floatValue
            val scrubbing = activity.timingEnabled.value
            val panelColor = Color(panel)
            val onRate = remember(activity) { { speed: Float -> activity.setPreviewSpeed(speed) } }
            TextPreviewSpeed(rate, scrubbing, previewStyle, panelColor, onRate)
        }

        private fun styleSheetWithoutMotion(activity: TextCompositionActivity) {
            activity.styleSheet(showMotion = false)
        }

        private fun styleSheetWithMotion(activity: TextCompositionActivity) {
            activity.styleSheet(showMotion = true)
        }

    }
}
