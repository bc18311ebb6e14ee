/*
 * Provides close and search icon lambdas for the queue UI. Each is created once and reused on
 * every recomposition.
 */
package app.iso.gk.ui.viewer

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

import app.iso.gk.R

object ComposableSingletonsMusicQueueUi {
  internal val closeIcon: @Composable () -> Unit = {
    Icon(painter = painterResource(id = R.drawable.ic_close), contentDescription = null)
  }
  
  internal val searchIcon: @Composable () -> Unit = {
    Icon(painter = painterResource(id = R.drawable.ic_search), contentDescription = null)
  }
  
  /**
   * Uses the same ic_close drawable as closeIcon. Neither icon sets a size, so Icon's default size
   * applies.
   */
  internal val searchCloseIcon: @Composable () -> Unit = {
    Icon(painter = painterResource(id = R.drawable.ic_close), contentDescription = null)
  }
}
