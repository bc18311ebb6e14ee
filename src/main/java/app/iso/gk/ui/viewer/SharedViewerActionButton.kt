/*
 * Hosts a Compose control inside a plain FrameLayout and copies this View's enabled, selected,
 * content description, tint and icon into Compose state, so ordinary View setters make the
 * composed control recompose. The overridden setters and the extra methods write those state
 * holders, and the composition reads them. It draws ViewerMuteButton when the id is btnMute, and
 * otherwise ViewerIconButton once an icon resource is set. Clicks from the composed control go
 * back through performClick, so listeners set on this View run only while it is enabled. The id is
 * read during composition but is not Compose state, so changing it later does not by itself
 * recompose.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import app.iso.gk.R
import app.obvoto.shared.controls.ViewerIconButton
import app.obvoto.shared.controls.ViewerMuteButton

class SharedViewerActionButton
constructor(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
        // Holds a drawable resource id; 0 means none, and the non-mute branch then draws nothing.
        private val icon = mutableIntStateOf(0)
        // Nullable: the View constructor may call the overridden setters before these are initialized.
        private var available: MutableState<Boolean>? = mutableStateOf(isEnabled)
        private var active: MutableState<Boolean>? = mutableStateOf(isSelected)
        private var label: MutableState<String>? = mutableStateOf(contentDescription?.toString().orEmpty())
        private val tint = mutableStateOf(Color.White)

        var imageTintList: ColorStateList? = null
                set(value) {
                        field = value
                        // A null list gives -1, which as an ARGB int is 0xFFFFFFFF, opaque white.
                        tint.value = Color(value?.defaultColor ?: -1)
                }

        init {
                // Attributes are read by index: 0 is the icon resource, defaulting to 0 when
                // absent, and 1 is the tint list, null when absent, which the setter turns into
                // white.
                val styled = context.obtainStyledAttributes(attrs, R.styleable.SharedViewerActionButton)
                try {
                        icon.intValue = styled.getResourceId(0, 0)
                        imageTintList = styled.getColorStateList(1)
                } finally {
                        // Done in finally so the TypedArray is returned even if a read throws.
                        styled.recycle()
                }
                // The wrapper drops its own background and is hidden from accessibility, so the
                // composed control alone supplies visuals, ripple and the spoken label.
                background = null
                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
                val view =
                        ComposeView(context).apply {
                                // The composition is disposed when the view-tree lifecycle is
                                // destroyed, not on detach, so detaching and reattaching the view
                                // keeps it.
                                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
                                setContent {
                                        val drawable = icon.intValue
                                        val hover = Color(context.getColor(R.color.media_hover))
                                        val ripple = Color(context.getColor(R.color.media_ripple))
                                        // Routing through this View's performClick runs the
                                        // wrapper's click listener and applies its isEnabled
                                        // check.
                                        val click: () -> Unit = { this@SharedViewerActionButton.performClick() }
                                        val controlId = this@SharedViewerActionButton.id
                                        when (controlId) {
                                                // The mute variant ignores the icon and label state;
                                                // it derives artwork and spoken text from active
                                                // alone, e.g. selected true gives ic_volume_off and
                                                // the unmute string.
                                                R.id.btnMute -> {
                                                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                                                ViewerMuteButton(
                                                                        muted = active?.value == true,
                                                                        artwork = painterResource(if (active?.value == true) R.drawable.ic_volume_off else R.drawable.ic_volume_on),
                                                                        onClick = click,
                                                                        label = context.getString(if (active?.value == true) R.string.unmute else R.string.mute),
                                                                        enabled = available?.value == true,
                                                                        tint = tint.value,
                                                                        hoverColor = hover,
                                                                        rippleColor = ripple,
                                                                        targetSize = 44.dp
                                                                )
                                                        }
                                                }
                                                else ->
                                                        if (drawable != 0) {
                                                                // btnLegacyPrevious gets a 48dp icon in a 64dp
                                                                // target, and every other id gets 24dp in 42dp.
                                                                val previous = controlId == R.id.btnLegacyPrevious
                                                                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                                                        ViewerIconButton(
                                                                                artwork = painterResource(drawable),
                                                                                description = label?.value.orEmpty(),
                                                                                onClick = click,
                                                                                enabled = available?.value == true,
                                                                                iconSize = if (previous) 48.dp else 24.dp,
                                                                                tint = tint.value,
                                                                                hoverColor = hover,
                                                                                rippleColor = ripple,
                                                                                targetSize = if (previous) 64.dp else 42.dp,
                                                                                selected = active?.value.takeIf { controlId == R.id.btnPinMedia || controlId == R.id.btnFavorite },
                                                                        )
                                                                }
                                                        }
                                        }
                                }
                        }
                // Match-parent sizing makes the composed control fill the host's bounds.
                addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }

        // Writing the int state recomposes with the new drawable; passing 0 clears the non-mute
        // content.
        fun setImageResource(resource: Int) {
                icon.intValue = resource
        }

        override fun setContentDescription(description: CharSequence?) {
                super.setContentDescription(description)
                // A null description becomes an empty label string.
                label?.value = description?.toString().orEmpty()
        }

        override fun setEnabled(enabled: Boolean) {
                // super runs first so isEnabled, which performClick checks, agrees with the value
                // given to Compose.
                super.setEnabled(enabled)
                available?.value = enabled
        }

        override fun setSelected(selected: Boolean) {
                super.setSelected(selected)
                active?.value = selected
        }

        // A disabled button returns false without running listeners, even when performClick is
        // called from code.
        override fun performClick(): Boolean = isEnabled && super.performClick()

        fun bindMute(muted: Boolean) {
                // Selected state drives the mute branch's icon and label, while the description
                // below serves the View itself.
                isSelected = muted
                contentDescription = context.getString(if (muted) R.string.unmute else R.string.mute)
        }

        // Selected true gives the favorite_active tint and ic_favorites, and false gives white
        // with the caller's icon; the selected flag reaches the composition only for btnPinMedia
        // or btnFavorite.
        fun showFavorite(selected: Boolean, unselectedIcon: Int) {
                imageTintList = ColorStateList.valueOf(context.getColor(if (selected) R.color.favorite_active else android.R.color.white))
                setImageResource(if (selected) R.drawable.ic_favorites else unselectedIcon)
                isSelected = selected
                contentDescription = if (selected) "Remove favorite" else "Favorite"
        }
}
