/*
 * Holds ready-made icon lambdas for the album sheet. Each is built once as an object field, so
 * callers pass the same instance into composable slots.
 */
package app.iso.gk.ui.viewer

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource

import app.iso.gk.R

object ComposableSingletonsMusicAlbumSheet {
  internal val closeIcon: @Composable () -> Unit = {
    Icon(painter = painterResource(id = R.drawable.ic_close), contentDescription = null)
  }
  
  internal val searchIcon: @Composable () -> Unit = {
    Icon(painter = painterResource(id = R.drawable.ic_search), contentDescription = null)
  }
  
  /**
   * Draws the same ic_close drawable as closeIcon but is kept as a separate field.
   */
  internal val searchCloseIcon: @Composable () -> Unit = {
    Icon(painter = painterResource(id = R.drawable.ic_close), contentDescription = null)
  }
  
  /**
   * Fills whatever space its caller gives it and is tinted white instead of the default content
   * color.
   */
  internal val playIcon: @Composable () -> Unit = {
    Icon(painter = painterResource(id = R.drawable.ic_play), contentDescription = null, modifier = Modifier.fillMaxSize(), tint = Color.White)
  }
}
