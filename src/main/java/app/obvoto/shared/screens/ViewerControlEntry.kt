package app.obvoto.shared.screens

/** Menu entry metadata for the viewer control menu. */
data class ViewerControlEntry(
  val action: ViewerControlAction,
  val title: String,
  val detail: String? = null,
)
