package app.obvoto.shared.controls

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** The music sheets' search field: the notebook search with a music hint. */
@Composable
fun MusicSearch(
    query: String,
    onQuery: (String) -> Unit,
    onSubmit: () -> Unit,
    searchIcon: @Composable () -> Unit,
    clearIcon: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    hint: String = "Search songs",
) = NotebookSearch(
    query = query,
    onQuery = onQuery,
    hint = hint,
    onSubmit = onSubmit,
    modifier = modifier,
    searchIcon = searchIcon,
    clearIcon = clearIcon,
)
