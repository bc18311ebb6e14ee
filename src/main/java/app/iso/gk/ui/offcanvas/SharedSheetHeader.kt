/*
 * Builds Compose header and action rows inside an Android LinearLayout, styled to match classic
 * View widgets. Each function first creates a View (MaterialToolbar, MaterialButton or TextView)
 * only to read its themed text color, size and typeface. It turns those into a Compose TextStyle
 * and passes it to a shared composable hosted in a ComposeView. That ComposeView gets a slot tag
 * and a disposal strategy, then is appended to the parent, so the order of calls sets the order of
 * rows.
 */
package app.iso.gk.ui.offcanvas

import android.view.View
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import app.iso.gk.R
import app.obvoto.shared.controls.FormHeader
import app.obvoto.shared.controls.HeaderAction
import app.obvoto.shared.controls.PageActionButton
import app.obvoto.shared.controls.ScreenHeader
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors

/** Builders for the shared.* sheet/page header slots. */
object SharedSheetHeader {

    /**
     * Adds a page header with a back action. Its title color, size and typeface are taken from the
     * title view of a themed [MaterialToolbar].
     */
    fun page(parent: LinearLayout, title: String, onBack: () -> Unit) {
        // The title is matched against the toolbar's children below; first() throws
        // NoSuchElementException if no TextView child has exactly this text.
        val toolbar = MaterialToolbar(parent.context).apply { this.title = title }
        // The toolbar creates its title TextView on setTitle; find it to read the themed appearance.
        val titleView = (0 until toolbar.childCount)
            .map { toolbar.getChildAt(it) }
            .filterIsInstance<TextView>()
            .first { it.text == title }
        // currentTextColor is the ARGB color for the view's current state, and Color(Int) reads it
        // as ARGB.
        val titleColor = Color(titleView.currentTextColor)

        val page = ComposeView(parent.context).apply {
            // The tag names the slot, so the row can be found again with findViewWithTag.
            setTag("shared.page.header")
            // The composition is disposed only when the view tree's lifecycle owner is destroyed,
            // so it survives being detached and reattached.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                // textSize is in pixels, and toSp converts it back using density and font scale;
                // for example, 60px at density 3 and font scale 1 gives 20.sp.
                val density = LocalDensity.current
                val titleStyle = TextStyle(
                    color = titleColor,
                    fontSize = with(density) { titleView.textSize.toSp() },
                    fontFamily = FontFamily(titleView.typeface),
                )
                // The fixed 56.dp height matches the pixel height given to addView below; the
                // leading slot places the back action followed by a 20.dp gap before the title.
                ScreenHeader(
                    title,
                    titleStyle,
                    Modifier
                        .height(56.dp)
                        .padding(start = 4.dp, end = 16.dp),
                    0.dp,
                    leading = {
                        HeaderAction("Back", onBack) {
                            Icon(painterResource(R.drawable.ic_go_back), null, Modifier.size(24.dp), titleColor)
                        }
                        Spacer(Modifier.width(20.dp))
                    },
                )
            }
        }
        // The row's height in pixels is 56 times density, truncated; for example, density 2.625
        // gives 147px, matching the 56.dp composable height.
        parent.addView(
            page,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (56 * parent.resources.displayMetrics.density).toInt()),
        )
    }

    /**
     * Adds a full-width page action button. Its label size and typeface come from an outlined
     * [MaterialButton]; primary and outline colors come from the parent's theme.
     */
    fun pageAction(parent: LinearLayout, label: String, accessibilityLabel: String = label, onClick: () -> Unit) {
        // The outlined style is passed as defStyleAttr; this button is only read for its text size
        // and typeface.
        val reference = MaterialButton(parent.context, null, R.attr.materialButtonOutlinedStyle)
        // Both colors are resolved once, from the parent's theme, when this function is called;
        // MaterialColors.getColor throws if the attribute is not defined in that theme.
        val primary = Color(MaterialColors.getColor(parent, R.attr.colorPrimary))
        val outline = Color(MaterialColors.getColor(parent, R.attr.colorOutline))

        val action = ComposeView(parent.context).apply {
            setTag("shared.page.action")
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                val density = LocalDensity.current
                val buttonTextStyle = TextStyle(
                    color = primary,
                    fontSize = with(density) { reference.textSize.toSp() },
                    fontFamily = FontFamily(reference.typeface),
                )
                // A fresh light scheme in which only primary and outline follow the host theme.
                MaterialTheme(
                    colorScheme = lightColorScheme(
                        primary = primary,
                        outline = outline,
                    ),
                ) {
                    // accessibilityLabel falls back to the visible label when the caller omits it.
                    PageActionButton(label, onClick, buttonTextStyle, accessibilityLabel = accessibilityLabel)
                }
            }
        }
        // The height follows the composed button, unlike page, which fixes it.
        parent.addView(action, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    }

    /**
     * Adds a sheet header with either a leading back action or a trailing close action, both
     * calling [action]. The title is styled after a plain 22sp [TextView].
     */
    fun add(parent: LinearLayout, title: String, back: Boolean = false, action: () -> Unit) {
        // setTextSize(float) takes sp, so the title size is 22sp; its color is the default text
        // color of the parent's theme.
        val titleView = TextView(parent.context).apply { textSize = 22f }
        val titleColor = Color(titleView.currentTextColor)

        val header = ComposeView(parent.context).apply {
            // This is the only header that gets a generated view id, which is unique within the
            // process.
            id = View.generateViewId()
            setTag("shared.sheet.header")
            // Unlike the other builders, this composition is disposed as soon as the view is
            // detached from its window or released from a pool.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContent {
                val density = LocalDensity.current
                val titleStyle = TextStyle(
                    color = titleColor,
                    fontSize = with(density) { titleView.textSize.toSp() },
                    fontFamily = FontFamily(titleView.typeface),
                )
                // back picks exactly one slot: true shows a back icon in the leading slot, false
                // shows a close icon in the trailing slot, and both call action.
                ScreenHeader(
                    title,
                    titleStyle,
                    leading = {
                        if (back) HeaderAction("Back", action) {
                            Icon(painterResource(R.drawable.ic_go_back), null, Modifier.size(24.dp), titleColor)
                        }
                    },
                    trailing = {
                        if (!back) HeaderAction("Close", action) {
                            Icon(painterResource(R.drawable.ic_close), null, Modifier.size(24.dp), titleColor)
                        }
                    },
                )
            }
        }
        parent.addView(header, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    }

    /** Adds a form header with back and save actions, styled after a themed toolbar title and a [MaterialButton]. */
    fun form(parent: LinearLayout, title: String, onBack: () -> Unit, onSave: () -> Unit) {
        // The same title lookup as page, so it throws the same way when no child's text matches.
        val toolbar = MaterialToolbar(parent.context).apply { this.title = title }
        val titleView = (0 until toolbar.childCount)
            .map { toolbar.getChildAt(it) }
            .filterIsInstance<TextView>()
            .first { it.text == title }
        // Default button whose label appearance styles the header's action.
        val buttonView = MaterialButton(parent.context)

        // Resolves a theme color attribute against the parent view's context.
        fun color(attr: Int): Color = Color(MaterialColors.getColor(parent, attr))

        // Primary and on-primary are passed to FormHeader separately from the button text style
        // below.
        val buttonTextColor = color(R.attr.colorPrimary)
        val onButtonTextColor = color(R.attr.colorOnPrimary)
        val titleColor = Color(titleView.currentTextColor)

        val header = ComposeView(parent.context).apply {
            setTag("shared.form.header")
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                val density = LocalDensity.current

                // Defined inside setContent because the pixel-to-sp conversion needs the
                // composition's density.
                fun style(view: TextView): TextStyle = TextStyle(
                    color = Color(view.currentTextColor),
                    fontSize = with(density) { view.textSize.toSp() },
                    fontFamily = FontFamily(view.typeface),
                )

                // The save label uses the default MaterialButton's own text color, size and
                // typeface, while the two theme colors are passed as separate arguments; the back
                // icon is tinted with the toolbar title color.
                FormHeader(
                    title,
                    style(titleView),
                    style(buttonView),
                    buttonTextColor,
                    onButtonTextColor,
                    onBack,
                    onSave,
                    { Icon(painterResource(R.drawable.ic_go_back), null, Modifier.size(24.dp), titleColor) },
                )
            }
        }
        // The row is full width, and its height follows the composed header.
        parent.addView(header, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    }
}
