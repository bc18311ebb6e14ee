/*
 * Builds a ComposeView that shows the shared MusicBrowserHeader in the activity's shared theme.
 * The title, the selected category and the collapsed flag are read from State inside setContent,
 * so changes to them recompose the header. The trailing three-argument callback is ignored.
 */
package app.iso.gk.ui.mainnavigation

import androidx.compose.runtime.State
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import app.iso.gk.ui.SharedActivityTheme
import app.obvoto.shared.controls.MusicBrowserHeader

fun MusicAlbumsFragment.sharedCategories(selected: State<String>,
    title: State<String>, collapsed: State<Boolean>, compactDevice: Boolean,
    onSelect: (String) -> Unit): ComposeView = ComposeView(requireContext()).apply {
    setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
    setContent {
        SharedActivityTheme(requireActivity()) {
            MusicBrowserHeader(title.value, selected.value, onSelect, compactDevice,
                collapsed.value) { _, _, _ -> }
        }
    }
}
