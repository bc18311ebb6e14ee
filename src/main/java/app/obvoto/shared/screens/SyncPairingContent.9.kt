package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// This file shows part of the sync pairing screens. It holds the helper that draws
// the large pairing code in the confirmation view, and the progress view shown
// while a pairing connection is being made.

@Composable
internal fun SyncPairingConfirmationCode(code: String, style: TextStyle) {
    // Only size, centering and line height are overridden; the caller's colour and font are kept.
    // The 40sp line height leaves room between lines if a long code wraps.
    BasicText(
        text = code,
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
        style =
            style.copy(
                fontSize = 32.sp,
                textAlign = TextAlign.Center,
                lineHeight = 40.sp,
            ),
    )
}

@Composable
fun SyncPairingConnectionProgress(
    message: String,
    working: Boolean,
    style: TextStyle,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // When not working, no indicator is drawn and spacedBy adds no gap above the message.
        if (working) {
            CircularProgressIndicator(modifier = Modifier.size(36.dp))
        }
        // Full width means the style's own text alignment decides placement, not the Column's
        // centering.
        BasicText(
            text = message,
            modifier = Modifier.fillMaxWidth(),
            style = style,
        )
    }
}
