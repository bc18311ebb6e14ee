/*
 * Replaces the card's subfolderShortcuts view with a ComposeView that shows a
 * HorizontalBrowseStrip of folder shortcuts. The host takes the old view's id, content
 * description, slot and params, and starts GONE. bind stores the list in Compose state, stores the
 * click callback in a plain field, and shows the host only for a non-empty list. The shortcuts
 * copy their text, colours, corners and insets from an outlined MaterialButton that is never
 * shown.
 */
package app.iso.gk.viewholder

import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.core.view.isGone
import app.iso.gk.R
import app.iso.gk.databinding.CardPathHeaderBinding
import app.obvoto.shared.controls.BrowseFolderShortcut
import app.obvoto.shared.controls.HorizontalBrowseStrip
import com.google.android.material.button.MaterialButton

class SharedSubfolderStrip(binding: CardPathHeaderBinding) {
    private val host = ComposeView(binding.root.context)

    // Never attached; only read to copy the outlined button look into Compose
    private val styleReference = MaterialButton(
        binding.root.context,
        null,
        R.attr.materialButtonOutlinedStyle,
    ).apply {
        // These are set before any attribute is read. Setting textSize to 12f uses sp units, while
        // the getter later returns pixels.
        isAllCaps = false
        maxLines = 1
        textSize = 12f
    }
    /**
     * A Compose state value, so assigning it recomposes the strip with the new identity.
     */
    var parentIdentity by mutableStateOf<String?>(null)
    private var folders by mutableStateOf<List<PathHeaderViewHolder.FolderShortcut>>(emptyList())
    /**
     * This is not state, so replacing it does not recompose. Click handlers read it when a click
     * happens.
     */
    private var open: (PathHeaderViewHolder.FolderShortcut) -> Unit = {}

    init {
        val source = binding.subfolderShortcuts
        val parent = source.parent as ViewGroup
        val index = parent.indexOfChild(source)
        val params = source.layoutParams

        parent.removeView(source)
        host.id = source.id
        host.contentDescription = source.contentDescription
        host.visibility = View.GONE
        parent.addView(host, index, params)
        host.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
        host.setContent {
            HorizontalBrowseStrip(
                entries = folders,
                parentIdentity = parentIdentity,
                itemKey = { folder -> folder.path },
                gap = 6.dp,
                content = { folder ->
                    val density = LocalDensity.current
                    val reference = styleReference
                    BrowseFolderShortcut(
                        label = folder.name,
                        onClick = remember(this@SharedSubfolderStrip, folder) {
                            { this@SharedSubfolderStrip.open(folder) }
                        },
                        textStyle = with(density) {
                            TextStyle(
                                color = Color(reference.currentTextColor),
                                fontSize = reference.textSize.toSp(),
                                fontFamily = FontFamily(reference.typeface),
                                letterSpacing = (reference.letterSpacing * reference.textSize).toSp(),
                            )
                        },
                        borderColor = Color(reference.strokeColor?.defaultColor ?: reference.currentTextColor),
                        backgroundColor = Color(reference.backgroundTintList?.defaultColor ?: 0),
                        modifier = Modifier.fillMaxHeight(),
                        cornerRadius = with(density) {
                            // The top-left corner is measured against a square of 48dp minus the
                            // top and bottom insets, and at least 1px. At density 2 with 12px
                            // insets, the square is 72px wide, so a 50% corner gives 36px.
                            reference.shapeAppearanceModel.topLeftCornerSize.getCornerSize(
                                RectF(
                                    0f,
                                    0f,
                                    (48f * reference.resources.displayMetrics.density - reference.insetTop - reference.insetBottom).coerceAtLeast(1f),
                                    (48f * reference.resources.displayMetrics.density - reference.insetTop - reference.insetBottom).coerceAtLeast(1f),
                                ),
                            ).toDp()
                        },
                        borderWidth = with(density) { reference.strokeWidth.toDp() },
                        minimumWidth = with(density) { reference.minimumWidth.toDp() },
                        horizontalPadding = with(density) { reference.paddingStart.toDp() },
                        insetTop = with(density) { reference.insetTop.toDp() },
                        insetBottom = with(density) { reference.insetBottom.toDp() },
                    )
                },
            )
        }
    }

    fun bind(
        items: List<PathHeaderViewHolder.FolderShortcut>,
        onOpen: (PathHeaderViewHolder.FolderShortcut) -> Unit,
    ) {
        open = onOpen
        // A copy, so later changes to the caller's list do not change what the strip shows.
        folders = items.toList()
        host.isGone = items.isEmpty()
    }
}
