/*
 * Builds the text-composition editor screen in code during onCreate. A vertical root stacks a
 * Compose header, a weighted preview frame (a status label plus an expand button), a controls
 * column, and an export card with a progress bar. The controls column holds a transport bar and
 * two tabbed pages that share one ScrollView, and selectTab decides which page is mounted.
 * Callbacks write activity state such as font, timedChecked, fullscreen and scriptFocusRequested,
 * then call rebuild, place or seekPreview. Theme colors are resolved once at the start and
 * captured by every view and closure.
 */
package app.iso.gk.ui.edit

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.iso.gk.R
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.ui.ThemedActivity
import app.iso.gk.utils.ColorListener
import app.obvoto.shared.editor.TrimTimeStep
import app.obvoto.shared.screens.TextCompositionTiming
import app.obvoto.shared.screens.TextEffectOption
import app.obvoto.shared.screens.TextTimingBoundary
import app.obvoto.shared.screens.TextTimingCards
import app.obvoto.shared.screens.TextTimingRange
import com.google.android.material.color.MaterialColors
import kotlin.math.max

/**
 * Out of the build: a second, shorter onCreate for TextCompositionActivity. It reads no source,
 * loads no media and never becomes ready, and it builds its pages from TextScriptPanel,
 * TextTimingToggle and TextExportStatus, which exist nowhere. TextCompositionActivity.kt builds
 * the fuller onCreate (the former piece .2) instead.
 */
class TextCompositionActivity : ThemedActivity(), ColorListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each color is read once from the current theme. The third argument is the fallback used
        // when the attribute is absent, and panel falls back to the surface color resolved just
        // above.
        val surface = MaterialColors.getColor(this, R.attr.colorSurface, -16777216)
        val panel = MaterialColors.getColor(this, R.attr.colorSurfaceContainer, surface)
        val foreground = MaterialColors.getColor(this, R.attr.colorOnSurface, -1)
        val primary = MaterialColors.getColor(this, R.attr.colorPrimary, -3355444)
        // The platform default typeface is borrowed from a throwaway TextView, so the Compose
        // timing text matches the View-based labels.
        val timingStyle = TextStyle(
            color = Color(foreground),
            fontFamily = FontFamily(TextView(this).typeface),
        )
        // timingInsets is Compose state, so TextTimingRange recomposes whenever the insets
        // listener below changes it. 24.dp is also the floor that listener keeps.
        val timingInsets = mutableStateOf(24.dp)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(surface)
        }
        setContentView(root)

        val header = ComposeView(this)
        // In these layout params, -1 means MATCH_PARENT and -2 means WRAP_CONTENT.
        root.addView(header, LinearLayout.LayoutParams(-1, -2))

        val preview = FrameLayout(this)
        status = TextView(this).apply {
            gravity = Gravity.CENTER
            setTextColor(foreground)
        }
        preview.addView(status, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER))
        val expand = ImageButton(this).apply {
            contentDescription = "Expand text preview"
        }
        preview.addView(expand, FrameLayout.LayoutParams(dp(36), dp(36), Gravity.TOP or Gravity.END))
        // A height of 0 with weight 1 lets the preview take all vertical space left after the
        // header, controls and export card are measured.
        root.addView(preview, LinearLayout.LayoutParams(-1, 0, 1f))

        val controls = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(surface)
        }
        root.addView(controls, LinearLayout.LayoutParams(-1, -2))
        val transport = ComposeView(this)
        controls.addView(transport, LinearLayout.LayoutParams(-1, -2))

        val heading = TextView(this).apply { setTextColor(foreground) }
        val explanation = TextView(this).apply { setTextColor(foreground) }
        val tabs = LinearLayout(this)
        val scroll = ScrollView(this)
        // The scroll view is stored on the activity and shared by both tab pages.
        settingsScroll = scroll
        controls.addView(heading)
        controls.addView(explanation)
        controls.addView(tabs, LinearLayout.LayoutParams(-1, -2))
        controls.addView(scroll, LinearLayout.LayoutParams(-1, -2))

        val scriptPage = ComposeView(this).apply {
            // selectTab removes a page from the scroll view, which detaches it. Under this
            // strategy that disposes the page's composition, and it is recomposed fresh when the
            // page is added back.
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool,
            )
            setContent {
                SharedAndroidTheme(this@apply) {
                    TextScriptPanel(
                        scriptFocusRequested,
                        timingStyle,
                        {
                            // Shrinks the font by 10 percent, but never below 1.5 percent of
                            // height. For example, with height 1000 and font 16, 16 × 0.9 = 14.4
                            // is raised to 15.
                            font = (font * 0.9f).coerceAtLeast(height * 0.015f)
                            rebuild()
                        },
                        {
                            // Grows the font by 10 percent, capped at 40 percent of height. With
                            // height 1000, the font never exceeds 400.
                            font = (font * 1.1f).coerceAtMost(height * 0.4f)
                            rebuild()
                        },
                    )
                }
            }
        }

        val timingToggle = ComposeView(this).apply {
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool,
            )
            setContent {
                SharedAndroidTheme(this@apply) {
                    // The toggle gets timedChecked through getter and setter lambdas, so it always
                    // sees the activity's current value.
                    TextTimingToggle({ timedChecked }, { timedChecked = it }, { durationDialog() })
                }
            }
        }
        val timingCards = ComposeView(this).apply {
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool,
            )
            setContent {
                SharedAndroidTheme(this@apply) {
                    // START maps to true and END to false for both callbacks. A tap opens
                    // timeSheet only once ready is set, while capture runs without that check.
                    TextTimingCards(
                        timingUi.value,
                        Color(surface),
                        timingStyle,
                        TrimTimeStep::format,
                        { boundary ->
                            if (ready) timeSheet(boundary == TextTimingBoundary.START)
                        },
                        { boundary -> capture(boundary == TextTimingBoundary.START) },
                    )
                }
            }
        }
        val timingRangeHost = ComposeView(this).apply {
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool,
            )
            setContent {
                SharedAndroidTheme(this@apply) {
                    // The range reads the same timingUi state as the cards, so a drag applied
                    // through setTiming shows up in both.
                    TextTimingRange(
                        timingUi.value,
                        timingEnabled.value,
                        timingStyle,
                        Color(primary),
                        ::seekPreview,
                        timingInsets.value,
                        ::setTiming,
                        ::rebuild,
                    )
                }
            }
        }
        // Keep the range handles clear of the system gesture areas
        ViewCompat.setOnApplyWindowInsetsListener(timingRangeHost) { view, insets ->
            val gestures = insets.getInsets(WindowInsetsCompat.Type.systemGestures())
            // Converts the wider horizontal gesture inset from pixels to dp and adds 4, with 24 as
            // the minimum. For example, 48 px at density 2 gives 24 + 4 = 28 dp. The insets are
            // returned unconsumed.
            timingInsets.value = maxOf(
                24.dp,
                (max(gestures.left, gestures.right) / view.resources.displayMetrics.density + 4).dp,
            )
            insets
        }
        val timingPage = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(timingToggle, LinearLayout.LayoutParams(-1, -2))
            addView(timingCards, LinearLayout.LayoutParams(-1, -2))
            addView(timingRangeHost, LinearLayout.LayoutParams(-1, -2))
        }

        val pages = listOf<View>(scriptPage, timingPage)
        // Label order must match the order of pages, because selectTab uses one index for both
        // lists.
        val tabButtons = listOf("Text", "Timing").map { label ->
            TextView(this).apply {
                text = label
                gravity = Gravity.CENTER
            }
        }

        // The selected tab is drawn with primary background and surface text, and the others with
        // panel and foreground. The ScrollView is emptied before the new page is added, since a
        // ScrollView accepts only one direct child.
        fun selectTab(index: Int) {
            tabButtons.forEachIndexed { i, button ->
                button.setTextColor(if (i == index) surface else foreground)
                button.setBackgroundColor(if (i == index) primary else panel)
            }
            heading.text = tabButtons[index].text
            scroll.removeAllViews()
            scroll.addView(pages[index])
            scroll.scrollTo(0, 0)
        }

        tabButtons.forEachIndexed { index, button ->
            button.setOnClickListener { selectTab(index) }
            tabs.addView(button, LinearLayout.LayoutParams(0, -2, 1f))
        }
        // Selecting the first tab here gives the scroll view its initial child before the screen
        // is shown.
        selectTab(0)

        // Tapping the preview switches to the text tab and sets scriptFocusRequested, which the
        // script panel receives as its first argument.
        val editScript = {
            selectTab(0)
            scriptFocusRequested.value = true
        }
        preview.setOnClickListener { editScript() }

        val exportCard = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(panel)
        }
        root.addView(exportCard, LinearLayout.LayoutParams(-1, -2))
        val backgroundControls = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }
        // The horizontal progress bar is stored on the activity. The export status composable
        // polls its progress value through a lambda.
        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal)
        backgroundControls.addView(progress, LinearLayout.LayoutParams(-1, -2))
        val exportStatus = ComposeView(this).apply {
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool,
            )
            setContent {
                SharedAndroidTheme(this@apply) {
                    TextExportStatus(
                        { processing },
                        { status.text.toString() },
                        { progress.progress },
                    )
                }
            }
        }
        backgroundControls.addView(exportStatus, LinearLayout.LayoutParams(-1, -2))
        exportCard.addView(backgroundControls, LinearLayout.LayoutParams(-1, -2))
        // Visibility is set in a posted runnable, so processing is read after this onCreate pass
        // has finished rather than while views are still being built.
        backgroundControls.post {
            backgroundControls.visibility = if (processing) View.VISIBLE else View.GONE
        }

        // Flips fullscreen and hides or shows the header, controls, transport and export card,
        // leaving only the preview visible. transport sits inside controls, so it is toggled along
        // with its parent. The keyboard is hidden on every toggle.
        toggleFullscreen = {
            fullscreen = !fullscreen
            listOf<ViewGroup>(header, controls, transport, exportCard).forEach {
                it.visibility = if (fullscreen) View.GONE else View.VISIBLE
            }
            expand.contentDescription =
                if (fullscreen) "Exit fullscreen text preview" else "Expand text preview"
            hideScriptKeyboard()
        }
        // The expand button goes through the stored toggleFullscreen, so other code holding that
        // reference triggers the same behavior.
        expand.setOnClickListener { toggleFullscreen?.invoke() }

        // place runs only when the preview's width or height changes. A move that keeps the size,
        // such as from 0..100 to 10..110, does not call it.
        preview.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                place()
            }
        }
    }
}
