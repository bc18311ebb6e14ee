/*
 * Shows the details string inside a SelectionContainer so the user can select it; the modifier
 * goes to the container and the style goes to the Text.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle

/** Shows [details] as selectable text. */
@Composable
fun AlbumDetailsContent(
    details: String,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
) {
    SelectionContainer(modifier) {
        Text(text = details, style = style)
    }
}
