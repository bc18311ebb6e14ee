package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Full-screen unlock scaffold. Centers a scrollable column body inside a
 * BoxWithConstraints, renders an optional [brand], the title and message,
 * an optional [error], then the caller-owned [actions] slot below it.
 */
@Composable
fun AppUnlockScreen(
    title: String,
    message: String,
    modifier: Modifier = Modifier,
    /**
     * true => the column's minimum height is half the available height, with
     * 12.dp vertical padding; false => the column's minimum height is the full
     * available height. Controlled by the caller.
     */
    reserveLowerHalf: Boolean = false,
    titleStyle: TextStyle = MaterialTheme.typography.headlineMedium,
    messageColor: Color = MaterialTheme.colorScheme.onSurface,
    titleSpacing: Dp = 16.dp,
    error: String? = null,
    brand: (@Composable () -> Unit)? = null,
    /**
     * The consumer's actions. Rendered unconditionally after the optional
     * error text inside the shared unlock body.
     */
    actions: @Composable ColumnScope.() -> Unit = {},
) {
    // The caller's modifier goes on the inner box, not this Surface, so the background always
    // covers the whole screen.
    Surface(modifier = Modifier.fillMaxSize()) {
        BoxWithConstraints(modifier = Modifier.fillMaxSize().then(modifier)) {
            val availableHeight = maxHeight
            // Box children sit at the top by default. With an 800.dp box, a 400.dp minimum keeps
            // the content centered in the upper half and leaves the lower half empty.
            val actionBlockHeight = if (reserveLowerHalf) availableHeight / 2 else availableHeight
            // The minimum height sits inside the scroll so short content is centered and tall
            // content scrolls. The padding comes after it, so it counts toward that minimum.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .heightIn(min = actionBlockHeight)
                    .padding(vertical = if (reserveLowerHalf) 12.dp else 0.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                brand?.invoke()
                // The top gap only appears when a brand is drawn above the title.
                Text(
                    text = title,
                    modifier = Modifier
                        .semantics { heading() }
                        .padding(top = if (brand != null) 12.dp else 0.dp),
                    style = titleStyle,
                    textAlign = TextAlign.Center,
                )
                Text(
                    text = message,
                    modifier = Modifier.padding(top = titleSpacing),
                    color = messageColor,
                    style = MaterialTheme.typography.bodyLarge,
                    textAlign = TextAlign.Center,
                )
                // An empty string still renders, adding 12.dp above and below.
                if (error != null) {
                    Text(
                        text = error,
                        modifier = Modifier.padding(vertical = 12.dp),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                // Runs in ColumnScope, so actions can use Column modifiers such as align.
                actions()
            }
        }
    }
}
