/*
 * Supplies two fixed-size icon lambdas for the music player screen. Each is stored once in an
 * object field and passed wherever a composable slot is expected.
 */
package app.iso.gk.ui.viewer

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import app.iso.gk.R

object ComposableSingletonsMusicPlayerActivity {
  internal val musicAlbumIcon: @Composable () -> Unit = {
    Icon(painter = painterResource(id = R.drawable.ic_music_album), contentDescription = null, modifier = Modifier.size(24.dp))
  }
  
  /**
   * Uses the same 24 dp size as musicAlbumIcon, so the two icons line up.
   */
  internal val favoritesIcon: @Composable () -> Unit = {
    Icon(painter = painterResource(id = R.drawable.ic_favorites), contentDescription = null, modifier = Modifier.size(24.dp))
  }
}
