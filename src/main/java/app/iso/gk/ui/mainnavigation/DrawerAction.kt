/*
 * Passes an action code straight to the fragment's action method.
 */
package app.iso.gk.ui.mainnavigation

class DrawerAction(
    private val fragment: FilesFragment,
) {
    operator fun invoke(action: Int) {
        fragment.action(action)
    }
}
