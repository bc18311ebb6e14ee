package app.obvoto.shared.screens

/** Data shown by the empty-folders content. */
data class EmptyFoldersContentState(
    val folders: List<EmptyFolderSelection>,
    val enabled: Boolean,
    val markers: Boolean,
    val busy: Boolean,
    val status: String,
    val canRecycle: Boolean,
    val preview: List<String>,
    val remaining: Int = 0,
)
