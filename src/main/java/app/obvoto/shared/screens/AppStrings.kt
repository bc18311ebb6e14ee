package app.obvoto.shared.screens

/** Shared wording used as the screens' defaults. */
internal object AppStrings {
    /** Note under a transfer conflict's options: what Overwrite does to the file already there. */
    const val openExistingNote = "Overwrite replaces the existing file. Open the existing file first if you are unsure which to keep."
}
