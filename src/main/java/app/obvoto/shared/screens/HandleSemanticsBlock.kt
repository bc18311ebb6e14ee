package app.obvoto.shared.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.disabled

// Semantics of the drag handle: description plus move up / move down actions where a move is possible.
 internal class HandleSemanticsBlock(
    private val handleDescription : (Any?) -> Any?,
    private val entry : Any?,
    private val entryEnabled : Boolean,
    private val id : String,
    private val moveUpLabel : String,
    private val moveDownLabel : String,
    private val currentEnabled : State<Boolean>,
    private val dragged : MutableState<String?>,
    private val ordered : MutableState<*>,
    private val key : (Any?) -> Any?,
    private val currentCanReorder : State<*>,
    private val state : LazyListState,
    private val currentSave : State<(List<String>) -> Unit>
) : Function1<SemanticsPropertyReceiver, Unit> {

    /**
     * Actions are decided when semantics are computed: only moves for which targetForStep finds a
     * target at that moment are offered.
     */
    override fun invoke(semantics: SemanticsPropertyReceiver) {

        // The cast throws if handleDescription returns anything other than a String.
        semantics.contentDescription = handleDescription(entry) as String

        if (entryEnabled){
            val actions = mutableListOf<CustomAccessibilityAction>()

            // A null target means no move up is possible, so the action is left out instead of
            // being offered.
            if (targetForStep(
                    currentEnabled,
                    dragged,
                    ordered,
                    key,
                    currentCanReorder,
                    id,
                    -1
                ) != null) {
                actions += CustomAccessibilityAction(
                    moveUpLabel,
                    HandleStepUpAction(
                        id,
                        currentEnabled,
                        dragged,
                        ordered,
                        key,
                        currentCanReorder,
                        state,
                        currentSave
                    )
                )
            }

            if (targetForStep(
                    currentEnabled,
                    dragged,
                    ordered,
                    key,
                    currentCanReorder,
                    id,
                    1
                ) != null) {
                actions += CustomAccessibilityAction(
                    moveDownLabel,
                    HandleStepDownAction(
                        id,
                        currentEnabled,
                        dragged,
                        ordered,
                        key,
                        currentCanReorder,
                        state,
                        currentSave
                    )
                )
            }

            // Empty when neither direction has a target.
            semantics.customActions = actions
        } else {
            // Disabled entries keep their description but get no move actions.
            semantics.disabled()
        }
    }
}
