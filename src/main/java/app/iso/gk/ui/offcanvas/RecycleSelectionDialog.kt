/*
 * Keeps the old class name usable and adds nothing to RecycleSelectionController.
 */
package app.iso.gk.ui.offcanvas

@Deprecated("Use RecycleSelectionController")
class RecycleSelectionDialog : RecycleSelectionController()
