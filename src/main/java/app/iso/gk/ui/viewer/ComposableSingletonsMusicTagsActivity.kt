/*
 * Keeps one close-icon lambda for the tags screen as an object field, so the same instance is
 * reused.
 */
package app.iso.gk.ui.viewer

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

import app.iso.gk.R

object ComposableSingletonsMusicTagsActivity {
  internal val closeIcon: @Composable () -> Unit = {
    Icon(painter = painterResource(id = R.drawable.ic_close), contentDescription = null)
  }
}
