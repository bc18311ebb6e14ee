package app.obvoto.shared.screens

/** Input state for deriving the root viewer menu rows. */
data class ViewerControlMenuState(
  val video: Boolean,
  val settingsOnly: Boolean = false,
  val recycled: Boolean = false,
  val canZoom: Boolean = true,
  val canPlayback: Boolean = true,
  val canAb: Boolean = true,
  val canWallpaper: Boolean = false,
  val muted: Boolean = false,
  val zoom: Float = 1f,
)
