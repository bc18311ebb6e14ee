package app.iso.gk.viewmodel

/**
 * Changes only the message field; the double-bang fails if state is unset.
 */
private fun showPreparingBatches(model: DuplicateFinderViewModel) {
    model.state.value = model.state.value!!.copy(
        message = "Media size calculated; preparing batches…",
    )
}
