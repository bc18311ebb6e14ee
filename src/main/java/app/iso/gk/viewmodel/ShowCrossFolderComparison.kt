package app.iso.gk.viewmodel

/**
 * Replaces only the status message, keeping every other state field; state must already be
 * non-null.
 */
private fun showCrossFolderComparison(model: DuplicateFinderViewModel) {
    model.state.value = model.state.value!!.copy(
        message = "Comparing across all folders using saved fingerprints…",
    )
}
