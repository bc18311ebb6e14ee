package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Layouts do painel lateral:
 * - **inline**: coluna `toolbar` + `thumbnails` (barra em cima, grade abaixo).
 * - **overlay**: só a grade em tela cheia; a `toolbar` flutua por cima (`Box` + alinhamento).
 */
@Composable
fun ViewerThumbnailSidebar(
    modifier: Modifier = Modifier,
    overlayToolbar: Boolean = false,
    toolbar: @Composable () -> Unit,
    thumbnails: @Composable () -> Unit,
) {
    if (overlayToolbar) {
        Box(modifier.fillMaxSize()) {
            // matchParentSize fits the grid to the outer Box without changing that Box's measured
            // size.
            Box(Modifier.matchParentSize()) { thumbnails() }
            // Declared after the grid so it is drawn on top of it.
            Box(Modifier.align(Alignment.TopEnd)) { toolbar() }
        }
    } else {
        Column(modifier.fillMaxSize()) {
            Box(Modifier.fillMaxWidth()) { toolbar() }
            // weight(1f) gives the grid only the height left below the toolbar.
            Box(Modifier.fillMaxWidth().weight(1f)) { thumbnails() }
        }
    }
}
