/*
 * Holds one white 28 dp swap-panels icon lambda for the browser panel. It is stored once as an
 * object field and reused wherever that icon slot is filled.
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

object ComposableSingletonsViewerBrowserPanel {
  internal val swapPanelsIcon: @Composable () -> Unit = {
    Icon(painter = painterResource(id = R.drawable.ic_swap_panels), contentDescription = null, modifier = Modifier.size(28.dp), tint = Color.White)
  }
}
