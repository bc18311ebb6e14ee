package app.iso.gk.viewmodel

private fun showPreparingBatches(model: DuplicateFinderViewModel) {
    // Only the status changes; the state must already be set.
    model.state.value = model.state.value!!.copy(
        status = "Media size calculated; preparing batches…",
    )
}
