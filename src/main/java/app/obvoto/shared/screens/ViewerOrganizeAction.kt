/*
 * Enumerates five organize actions, with no data or behavior of their own.
 */
package app.obvoto.shared.screens

enum class ViewerOrganizeAction {
  RENAME,
  DETAILS,
  DELETE,
  SELECT,
  HIDE_CONTROLS,
}
