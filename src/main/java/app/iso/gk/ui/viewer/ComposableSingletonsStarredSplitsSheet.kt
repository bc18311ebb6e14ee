/*
 * Holds the split-thumbnail and recycle-bin lambdas for the starred splits sheet. The thumbnail
 * lambda picks one half of a bookmark entry and renders it through
 * StarredSplitsSheet.SplitThumbnail.
 */
package app.iso.gk.ui.viewer

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.iso.gk.R
import app.iso.gk.ui.galleryActionPainter
import app.obvoto.shared.screens.StarredSplitSide

object ComposableSingletonsStarredSplitsSheet {
  /**
   * The identity check means only StarredSplitSide.Left selects entry.left, and any other side
   * value falls through to entry.right.
   */
  internal val splitThumbnail: @Composable (SplitViewBookmarks.Entry, StarredSplitSide, Modifier) -> Unit = {
      entry: SplitViewBookmarks.Entry, side: StarredSplitSide, modifier: Modifier ->
    StarredSplitsSheet.SplitThumbnail(if (side === StarredSplitSide.Left) entry.left else entry.right, modifier)
  }
  
  internal val recycleBinIcon: @Composable () -> Unit = {
    Icon(painter = galleryActionPainter(R.drawable.ic_recycle_bin), contentDescription = null, modifier = Modifier.size(24.dp))
  }
}
