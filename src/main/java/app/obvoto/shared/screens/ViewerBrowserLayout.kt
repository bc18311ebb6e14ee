package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.unit.Constraints

/**
 * Stacks three slots vertically: [header] on top, [content] in the middle band
 * and [footer] below.
 *
 * The header is measured first at the full width with up to the full height,
 * then the footer at the full width with up to the height the header left over.
 * The content is measured last with an exact width and the height of the
 * middle band computed by [ViewerBrowserBands.measure].
 */
@Composable
internal fun ViewerBrowserLayout(
    modifier: Modifier = Modifier,
    header: @Composable () -> Unit = {},
    footer: @Composable () -> Unit = {},
    content: @Composable () -> Unit
) {
    Layout(
        contents = listOf(
            { Box(contentAlignment = Alignment.TopStart, content = { header() }) },
            { Box(modifier = Modifier.fillMaxSize(), content = { content() }) },
            { Box(contentAlignment = Alignment.TopStart, content = { footer() }) }
        ),
        modifier = modifier
    ) { slots, constraints ->
        val width = constraints.maxWidth
        val height = constraints.maxHeight
        // Each slot is wrapped in one Box, so single() always finds exactly one measurable.
        val header = slots[0].single().measure(
            Constraints.fixedWidth(width).copy(maxHeight = height)
        )
        // Capping the footer at what the header left keeps header plus footer within the height.
        // With 800 available and a 100 header, the footer gets at most 700.
        val footer = slots[2].single().measure(
            Constraints.fixedWidth(width).copy(maxHeight = height - header.height)
        )
        val bands = ViewerBrowserBands.measure(
            height = height,
            header = header.height,
            footer = footer.height
        )
        val main = slots[1].single().measure(
            Constraints.fixed(width, bands.content)
        )
        // Placement order sets drawing order, so where they overlap the footer draws above the
        // content and the content above the header.
        layout(width, height) {
            header.place(0, 0)
            main.place(0, bands.header)
            footer.place(0, bands.footerTop)
        }
    }
}
