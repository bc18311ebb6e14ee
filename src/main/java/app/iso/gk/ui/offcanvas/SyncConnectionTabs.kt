/*
 * Creates a swipe-tab container holding a Compose view that hosts a shared connection picker. The
 * caller's initial key seeds a Compose state, and each pick updates that state before being
 * forwarded to the caller's callback. Colors and type are read from a throwaway Chip first, so the
 * Compose widget matches the surrounding View theme.
 */
package app.iso.gk.ui.offcanvas

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import app.iso.gk.R
import app.iso.gk.ui.custom.SwipeTabsLayout
import app.obvoto.shared.screens.SyncConnectionPicker
import com.google.android.material.chip.Chip
import com.google.android.material.color.MaterialColors

/**
 * Builds a SwipeTabsLayout holding the shared [SyncConnectionPicker] Compose
 * widget. Host colors and the label style are resolved once from a Chip and
 * passed into the widget as a color scheme and [TextStyle].
 */
object SyncConnectionTabs {

    fun create(
        context: Context,
        selected: String,
        onSelected: (String) -> Unit,
    ): SwipeTabsLayout {
        // The Chip is never attached to anything; it only supplies themed attribute colors and its
        // typeface.
        val ref = Chip(context)
        val secondaryContainer = ref.colorOf(R.attr.colorSecondaryContainer)
        val onSecondaryContainer = ref.colorOf(R.attr.colorOnSecondaryContainer)
        val onSurface = ref.colorOf(android.R.attr.textColorPrimary)
        val outline = ref.colorOf(R.attr.colorOutline)

        // Only these three roles come from the host theme; every other role keeps the light
        // defaults.
        val scheme = lightColorScheme(
            secondaryContainer = secondaryContainer,
            onSecondaryContainer = onSecondaryContainer,
            outline = outline,
        )
        val labelStyle = TextStyle(
            color = onSurface,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = FontFamily(ref.typeface),
            letterSpacing = 0.1.sp,
            lineHeight = 20.sp,
        )

        val compose = ComposeView(context).apply {
            // Disposal drops the remembered tab, so a view that is detached and reattached
            // restarts from the selected value passed to create.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContent {
                // Seeded once from selected; after that, picks live only in this state and in what
                // onSelected receives.
                var tab by remember { mutableStateOf(selected) }
                MaterialTheme(colorScheme = scheme) {
                    // Evaluated inside the composition, so it reruns on recomposition; the picker
                    // gets false on devices without the Bluetooth system feature.
                    val smbAvailable = context.packageManager.hasSystemFeature("android.hardware.bluetooth")
                    // Local state is set before onSelected is called, so the picker shows the new
                    // choice even if the caller does nothing.
                    SyncConnectionPicker(
                        selected = tab,
                        onSelect = {
                            tab = it
                            onSelected(it)
                        },
                        compactStyle = labelStyle,
                        bluetoothSupported = smbAvailable,
                    )
                }
            }
        }

        // The Compose view fills the width and takes only its content height.
        return SwipeTabsLayout(context).apply {
            addView(
                compose,
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
            )
        }
    }

    /**
     * Resolves the attribute through the view's context theme and wraps the ARGB int in a Compose
     * Color.
     */
    private fun View.colorOf(attr: Int): Color =
        Color(MaterialColors.getColor(this, attr))
}
