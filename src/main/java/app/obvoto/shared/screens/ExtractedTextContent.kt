/*
 * Lays out a panel that shows extracted text: a small centered handle bar, a header row with icon,
 * title, stats line and close button, a scrollable card with selectable text, and a row with share
 * and copy buttons. The only state it keeps is the card's scroll position. Every string, color,
 * icon and action comes from the caller, and each tap goes straight to onClose, onShare or onCopy.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each icon slot receives a Modifier already carrying its size, so a caller's icon must apply that
 * Modifier for the 28 dp or 24 dp size to take effect.
 */
@Composable
fun ExtractedTextContent(
    title: String,
    stats: String,
    text: String,
    maxTextHeight: Dp,
    colors: ExtractedTextColors,
    closeLabel: String,
    shareLabel: String,
    copyLabel: String,
    onClose: () -> Unit,
    onShare: () -> Unit,
    onCopy: () -> Unit,
    titleIcon: @Composable (Modifier) -> Unit,
    closeIcon: @Composable (Modifier) -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 24.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Aligns itself to the horizontal center, overriding the column's Start alignment, and
        // draws a 36 by 4 dp pill.
        Box(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .size(width = 36.dp, height = 4.dp)
                .background(colors.handle, RoundedCornerShape(2.dp))
        )

        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            titleIcon(Modifier.size(28.dp))
            // Weight 1f gives the title and stats all the width left over after the icon and close
            // button, which keeps the close button at the row's end.
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                Text(
                    text = title,
                    color = colors.text,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(text = stats, color = colors.secondaryText, fontSize = 13.sp)
            }
            // closeLabel becomes the button's accessibility description, since the closeIcon slot
            // is given no description of its own.
            IconButton(
                onClick = onClose,
                modifier = Modifier.semantics { contentDescription = closeLabel }
            ) {
                closeIcon(Modifier.size(24.dp))
            }
        }

        val cardShape = RoundedCornerShape(12.dp)
        // The weight with fill = false lets the card shrink when the column's height is bounded,
        // without stretching it past its content. heightIn then caps it: text needing 600 dp with
        // maxTextHeight 300 dp gives a 300 dp card that scrolls. Background and border come before
        // verticalScroll, so they stay fixed while the text scrolls. Padding comes after it, so it
        // scrolls along with the text.
        Box(
            modifier = Modifier
                .weight(1f, fill = false)
                .fillMaxWidth()
                .heightIn(max = maxTextHeight)
                .background(colors.card, cardShape)
                .border(1.dp, colors.outline, cardShape)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 14.dp, vertical = 12.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Lets the user select and copy part of the text by hand, separately from the onCopy
            // button.
            SelectionContainer {
                Text(
                    text = text,
                    color = colors.text,
                    fontSize = 15.sp,
                    lineHeight = 21.sp
                )
            }
        }

        val buttonShape = RoundedCornerShape(20.dp)
        // Both buttons have weight 1f, so they split the row's width equally after the 16 dp gap.
        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            OutlinedButton(
                onClick = onShare,
                modifier = Modifier
                    .weight(1f)
                    .height(44.dp),
                shape = buttonShape,
                border = BorderStroke(1.dp, colors.outline),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.text)
            ) {
                Text(text = shareLabel)
            }
            // Copy is the filled button in the primary color, while share is only outlined.
            Button(
                onClick = onCopy,
                modifier = Modifier
                    .weight(1f)
                    .height(44.dp),
                shape = buttonShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = colors.primary,
                    contentColor = colors.onPrimary
                )
            ) {
                Text(text = copyLabel)
            }
        }
    }
}
