/*
 * Shows a full-size Compose sheet over `host` that slides up from the bottom and lets the user
 * move a time position backward or forward one step at a time. Each tap runs the suspend `step`
 * callback with the current time, the direction and the current bounds, passes a non-null result
 * to `change`, then re-reads `current` and `bounds` so the displayed values follow the caller's
 * state. The sheet closes from the Done button, the back button, or the function that `show`
 * returns. All three share one dismiss routine, which runs its teardown and `onClose` at most
 * once.
 */
package app.iso.gk.ui.edit.video

import android.widget.Toast
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import app.iso.gk.R
import app.iso.gk.ui.SharedAndroidTheme
import app.obvoto.shared.controls.TrimTimeControls
import com.google.android.material.color.MaterialColors
import kotlinx.coroutines.launch

internal object TrimTimeSheet {

    fun show(
        activity: AppCompatActivity,
        host: ViewGroup,
        title: String,
        tag: String,
        current: () -> Long,
        bounds: () -> Pair<Long, Long>,
        step: suspend (Long, Boolean, Long, Long) -> Long?,
        change: (Long) -> Unit,
        onClose: () -> Unit,
        previousLabel: String = "Subtract half a second",
        nextLabel: String = "Add half a second",
    ): () -> Unit {
        // These snapshot states drive recomposition of the controls; they are only seeded here and
        // refreshed after each step, so they never track `current` or `bounds` live.
        val position = mutableStateOf(current())
        val range = mutableStateOf(bounds())
        // Guards against overlapping steps: a tap while a step is running is ignored. It is also
        // passed to the controls as `adjusting`.
        val working = mutableStateOf(false)
        val sheet = ComposeView(activity).apply {
            this.tag = tag
            contentDescription = title
            isClickable = true
            setBackgroundColor(MaterialColors.getColor(this, R.attr.colorSurface))
            elevation = 8f * resources.displayMetrics.density
            // The composition is disposed once `dismiss` removes the sheet from the window.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
        }
        // Declared before it is assigned because the back callback must reference it, while the
        // dismiss body in turn removes that callback.
        lateinit var dismiss: () -> Unit
        val backPressed = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                dismiss()
            }
        }
        // Passing the activity as lifecycle owner ties the callback to the activity's lifecycle;
        // `dismiss` also removes it explicitly so back presses reach other handlers after the
        // sheet closes.
        activity.onBackPressedDispatcher.addCallback(activity, backPressed)
        // Back press, Done and the returned function can each call `dismiss`, so this flag keeps
        // the view removal and `onClose` from running twice.
        var dismissed = false
        dismiss = {
            if (!dismissed) {
                dismissed = true
                // Stops a slide-in that is still running before the view is detached.
                sheet.animate().cancel()
                host.removeView(sheet)
                backPressed.remove()
                onClose()
            }
        }
        sheet.setContent {
            SharedAndroidTheme(sheet) {
                TrimTimeControls(
                    positionMs = position.value,
                    bounds = range.value.let { (first, last) -> first..last },
                    timeStyle = MaterialTheme.typography.bodyMedium.copy(fontSize = 20.sp),
                    doneLabel = activity.getString(android.R.string.ok),
                    onStep = { forward ->
                        if (!working.value) {
                            working.value = true
                            activity.lifecycleScope.launch {
                                // Bounds are read fresh at tap time instead of from `range.value`,
                                // which may be stale if the caller changed them elsewhere.
                                val (startMilliseconds, endMilliseconds) = bounds()
                                val moved = step(
                                    current(),
                                    forward,
                                    startMilliseconds,
                                    endMilliseconds,
                                )
                                // The sheet was closed while the step was running.
                                if (sheet.parent == null) return@launch
                                // A null result means the step found no frame, so `change` is
                                // skipped but the displayed values are still refreshed below.
                                if (moved == null) {
                                    Toast.makeText(
                                        activity,
                                        "No frame in that direction within this range",
                                        Toast.LENGTH_SHORT,
                                    ).show()
                                } else {
                                    change(moved)
                                }
                                // Re-reads `current` instead of showing `moved`, so the sheet
                                // shows whatever position the caller holds after `change`.
                                position.value = current()
                                range.value = bounds()
                                working.value = false
                            }
                        }
                    },
                    onDone = dismiss,
                    modifier = Modifier.fillMaxSize(),
                    adjusting = working.value,
                    previousLabel = previousLabel,
                    nextLabel = nextLabel,
                )
            }
        }
        host.addView(sheet, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Starts one host height below its final place and slides to 0 over 180 ms.
        sheet.translationY = host.height.toFloat()
        sheet.animate().translationY(0f).setDuration(180L).start()
        // Lets the caller close the sheet in code through the same run-once routine.
        return dismiss
    }
}
