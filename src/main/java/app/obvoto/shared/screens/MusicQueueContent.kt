/*
 * Builds a queue screen as one full-width column of caller-supplied slots: a small top bar, a
 * title header with an optional count and a close slot, the now-playing slot, an optional empty
 * message, a search and sort row, an optional reorder hint, and the track list. MusicQueueContent
 * only arranges these slots and owns no state. Any data or actions belong to the composables
 * passed in. MusicNowPlayingContent is a separate wrapper that either emits nothing or puts a "Now
 * playing" label above its content.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.obvoto.shared.controls.ScreenHeader

/**
 * Nullable text parameters decide which rows appear. A null count or emptyMessage omits that Text
 * entirely rather than showing an empty one.
 */
@Composable
fun MusicQueueContent(
    title: String,
    count: String?,
    close: @Composable () -> Unit,
    nowPlaying: @Composable () -> Unit,
    emptyMessage: String?,
    search: @Composable () -> Unit,
    sort: @Composable () -> Unit,
    tracks: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    listHeight: Dp? = null,
    countDescription: String? = null,
    reorderHint: String = "Hold and drag to reorder · clear search and use original order",
) {
    // The inset paddings keep every row clear of the system navigation bar and the on-screen
    // keyboard before the fixed 16 dp side and bottom margins are applied.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .imePadding()
            .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The fixed 36 by 4 dp box clips a 4 dp divider into a short centered bar.
        Box(
            Modifier
                .width(36.dp)
                .height(4.dp)
                .align(Alignment.CenterHorizontally),
        ) {
            HorizontalDivider(thickness = 4.dp, color = MaterialTheme.colorScheme.outline)
        }
        Spacer(Modifier.height(8.dp))

        ScreenHeader(
            title = title,
            titleStyle = MaterialTheme.typography.titleLarge.copy(
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 20.sp,
            ),
            titleMaxLines = 1,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (count != null) {
                    Text(
                        text = count,
                        modifier = Modifier
                            .padding(horizontal = 12.dp)
                            .semantics { contentDescription = countDescription ?: count },
                        style = MaterialTheme.typography.bodyLarge.copy(fontSize = 16.sp),
                    )
                }
                close()
            }
        }

        nowPlaying()

        if (emptyMessage != null) {
            Text(
                text = emptyMessage,
                style = MaterialTheme.typography.bodyLarge.copy(fontSize = 16.sp),
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight gives the search slot all the row width left after sort and the 8 dp
            // spacer are measured.
            Box(modifier = Modifier.weight(1f)) {
                search()
            }
            Spacer(modifier = Modifier.width(8.dp))
            sort()
        }

        // The default hint is non-empty, so a caller must pass "" to hide it.
        if (reorderHint.isNotEmpty()) {
            Text(
                text = reorderHint,
                modifier = Modifier.padding(start = 8.dp, bottom = 6.dp),
                style = MaterialTheme.typography.bodySmall.copy(
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f),
                    fontSize = 12.sp,
                ),
            )
        }

        // With no listHeight, the track area takes whatever column height remains after the rows
        // above it. With a listHeight, it gets exactly that height.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .then(
                    if (listHeight == null) {
                        Modifier.weight(1f)
                    } else {
                        Modifier.height(listHeight)
                    },
                ),
        ) {
            tracks()
        }
    }
}

@Composable
fun MusicNowPlayingContent(
    visible: Boolean,
    content: @Composable () -> Unit,
) {
    // Returning before any layout means a hidden section leaves no label and no space behind.
    if (!visible) return
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = "Now playing",
            modifier = Modifier.padding(start = 8.dp, top = 8.dp),
            style = MaterialTheme.typography.bodySmall.copy(fontSize = 13.sp),
        )
        content()
    }
}
