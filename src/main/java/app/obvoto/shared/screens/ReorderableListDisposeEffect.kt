package app.obvoto.shared.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

private class ReorderableListDisposeEffect(
    private val dragged: MutableState<Any?>,
    private val currentDragState: State<(Boolean) -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        // Reports false when the effect is disposed mid-drag, so the listener is not left
        // believing a drag is active.
        if (dragged.value != null) currentDragState.value.invoke(false)
    }
}
