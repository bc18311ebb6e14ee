package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Root for full-screen media: **media** under **effects** under **gestures** (gestures on top for hit-testing). */
@Composable
fun ViewerMediaLayers(
  modifier: Modifier = Modifier,
  media: @Composable () -> Unit,
  effects: @Composable () -> Unit = {},
  gestures: @Composable () -> Unit = {},
) {
  Box(modifier = modifier.fillMaxSize()) {
    // Media takes the outer box's size but never affects its measurement.
    Box(modifier = Modifier.matchParentSize()) {
      media()
    }
    // Later Box children draw above earlier ones.
    effects()
    gestures()
  }
}
