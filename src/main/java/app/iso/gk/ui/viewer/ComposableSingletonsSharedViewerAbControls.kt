/*
 * Holds one white 20 dp create-video icon lambda. It is kept as an object field, so the same
 * composable instance can be passed as a slot.
 */
package app.iso.gk.ui.viewer

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import app.iso.gk.R

object ComposableSingletonsSharedViewerAbControls {
  internal val createVideoIcon: @Composable () -> Unit = {
    Icon(painter = painterResource(id = R.drawable.ic_create_video), contentDescription = null, modifier = Modifier.size(20.dp), tint = Color.White)
  }
}
