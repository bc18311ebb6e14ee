/*
 * Renders removable attachments in Jetpack Compose: a single fixed-size tile with a caller-drawn
 * thumbnail, a name and a close button, and a horizontally scrolling strip of such tiles for any
 * list of entries. The strip turns each entry into a tile by calling the caller's key, name and
 * thumbnail lambdas, and wraps onOpen and onRemove so each receives its own entry.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared by the tile and the strip so the LazyRow is exactly one tile tall.
 */
private val AttachmentTileHeight = 80.dp

@Composable
fun AttachmentTile(
    name: String,
    onOpen: () -> Unit,
    onRemove: () -> Unit,
    modifier: Modifier = Modifier,
    textStyle: TextStyle =
        MaterialTheme.typography.bodySmall.copy(fontSize = 13.sp),
    thumbnail: @Composable () -> Unit
) {
    // Padding comes after clickable, so the whole 250 by 80 dp area, padding included, responds to
    // taps and opens the attachment.
    Row(
        modifier = modifier
            .width(250.dp)
            .height(AttachmentTileHeight)
            .clickable(onClick = onOpen)
            .semantics { contentDescription = "Open $name" }
            .padding(start = 12.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(modifier = Modifier.size(48.dp), contentAlignment = Alignment.Center) {
            thumbnail()
        }
        Spacer(Modifier.width(8.dp))
        // Weight gives the name whatever width is left: 250 minus 12 and 6 dp of padding leaves
        // 232, and minus the 48 dp thumbnail, the 8 dp spacer and the 48 dp button leaves 128 dp.
        Text(
            name,
            modifier = Modifier.weight(1f),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = textStyle
        )
        // The button takes its own clicks, so tapping it calls onRemove instead of the tile's
        // onOpen.
        OutlinedButton(
            onClick = onRemove,
            modifier = Modifier
                .size(48.dp)
                .semantics {
                    contentDescription = "Remove attachment link: $name"
                },
            contentPadding = PaddingValues(0.dp)
        ) {
            // Null because the button's semantics already describe the action.
            Icon(Icons.Default.Close, contentDescription = null)
        }
    }
}

@Composable
fun <T> AttachmentStrip(
    entries: List<T>,
    key: (T) -> String,
    name: (T) -> String,
    onOpen: (T) -> Unit,
    onRemove: (T) -> Unit,
    modifier: Modifier = Modifier,
    textStyle: TextStyle =
        MaterialTheme.typography.bodySmall.copy(fontSize = 13.sp),
    thumbnail: @Composable (T) -> Unit
) {
    LazyRow(
        modifier = modifier
            .fillMaxWidth()
            .height(AttachmentTileHeight)
    ) {
        // Each key must be unique, since lazy lists reject duplicate keys; keys keep item state
        // attached to its entry when the list changes.
        items(entries.size, key = { key(entries[it]) }) { index ->
            val entry = entries[index]
            val entryName = name(entry)
            // No modifier is passed, so each tile keeps its default 250 dp width.
            AttachmentTile(
                name = entryName,
                onOpen = { onOpen(entry) },
                onRemove = { onRemove(entry) },
                textStyle = textStyle,
                thumbnail = { thumbnail(entry) }
            )
        }
    }
}
