/*
 * Draws a full-size empty-state screen with a caller-supplied icon, a gap and centred message text
 * over a solid background. Taps either trigger the retry callback or are consumed, depending only
 * on whether a callback is given.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * 浏览页空状态。传入 [onRetry] 时整块可点击；否则吞掉所有指针事件。
 */
@Composable
fun BrowserEmptyState(
    message: String,
    style: TextStyle,
    background: Color,
    modifier: Modifier = Modifier,
    onRetry: (() -> Unit)? = null,
    icon: @Composable (Modifier) -> Unit,
) {
    // onRetry != null 时整块可点击；否则用 PointerInput 消费全部事件，不让其向下传递。
    val tapMod = if (onRetry != null) Modifier.clickable(onClick = onRetry)
    else Modifier.pointerInput(Unit) {
        // The Unit key keeps one handler for the composable's lifetime. The loop suspends on each
        // event and ends only when its coroutine is cancelled.
        awaitPointerEventScope { while (true) { awaitPointerEvent().changes.forEach { it.consume() } } }
    }
    // tapMod goes after fillMaxSize and background, so the tap or consume area covers the whole
    // filled block.
    Column(
        modifier
            .fillMaxSize()
            .background(background)
            .then(tapMod),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon slot must apply this modifier itself for the 86 dp size to take effect.
        icon(Modifier.size(86.dp))
        Spacer(Modifier.height(16.dp))
        // copy overrides only the alignment and keeps the caller's other style values.
        BasicText(
            text = message,
            modifier = Modifier.padding(horizontal = 16.dp),
            style = style.copy(textAlign = TextAlign.Center),
        )
    }
}
