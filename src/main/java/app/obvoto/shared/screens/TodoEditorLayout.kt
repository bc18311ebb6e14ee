/*
 * Lays out a to-do editor screen as a column of caller-supplied slots: a fixed-height header, an
 * intro, a task area that takes the leftover height, and an optional footer. Inside the task area,
 * a composer and an actions bar are stacked in a column pinned to the bottom and drawn over the
 * task list. The overlay's measured height is kept in state, converted to dp, and passed to the
 * task slot as a bottom inset, so the list can leave room for the rows it covers.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun TodoEditorLayout(
    header: @Composable () -> Unit,
    intro: @Composable () -> Unit,
    tasks: @Composable (Modifier, Dp) -> Unit,
    composer: @Composable () -> Unit,
    actions: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    footer: @Composable () -> Unit = {},
) {
    // Height of the bottom overlay, passed to the task list as a bottom inset.
    var overlayHeight by remember { mutableIntStateOf(0) }
    val density = LocalDensity.current
    // The measured height is in pixels, so it is converted with the current density; it stays 0
    // until the overlay first reports its size.
    val listContentInset = with(density) { overlayHeight.toDp() }

    BoxWithConstraints(modifier.fillMaxSize()) {
        // Windows shorter than 400dp get a 48dp header instead of 72dp.
        val compactHeader = maxHeight < 400.dp
        Column(Modifier.fillMaxSize()) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(if (compactHeader) 48.dp else 72.dp),
            ) {
                header()
            }

            intro()

            // weight(1f) gives this box all the height left after the header, intro and footer.
            Box(
                Modifier
                    .fillMaxWidth()
                    .weight(1f),
            ) {
                tasks(Modifier.fillMaxSize(), listContentInset)

                // Declared after the task list, so it draws on top of it; each size change writes
                // overlayHeight, which recomposes the screen with a new inset.
                Column(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .onSizeChanged { overlayHeight = it.height },
                ) {
                    // The surface background is opaque, so list rows scrolling underneath are
                    // hidden.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .background(MaterialTheme.colorScheme.surface)
                            .semantics { contentDescription = "Task entry" },
                    ) {
                        composer()
                    }
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .background(MaterialTheme.colorScheme.surface)
                            .semantics { contentDescription = "To-do actions" },
                    ) {
                        actions()
                    }
                }
            }

            footer()
        }
    }
}
