package app.obvoto.shared.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import kotlin.jvm.internal.Ref

// Starts a drag from the handle and records how far from the handle's middle it was grabbed.
 internal class HandleDragStartHandler(
    private val id:String,
    private val grabOffset : Ref.FloatRef,
    private val handleCoordinates : MutableState<LayoutCoordinates?>,
    private val state : LazyListState,
    private val currentEnabled : State<Boolean>,
    private val dragged : MutableState<String?>,
    private val ordered : MutableState<*>,
    private val key : (Any?) -> Any?,
    private val currentCanReorder : State<*>,
    private val center : MutableFloatState, 
    private val initial : MutableState<*>
) : Function1<Offset, Unit> {

    override fun invoke(offset: Offset) {

        start(
            state,
            currentEnabled,
            dragged,
            ordered,
            key,
            currentCanReorder,
            center,
            initial,
            id
        )

        val handleCoords = handleCoordinates.value

        // With no coordinates the height counts as 0, so the grab offset is the raw touch y.
        val handleHeight = handleCoords?.size?.height ?: 0

        // Distance from the handle's middle; e.g. height 48, touch at y 30 gives 30 - 24 = 6,
        // later subtracted from the pointer so the centre does not jump.
        grabOffset.element = offset.y - handleHeight / 2f

    }
}
