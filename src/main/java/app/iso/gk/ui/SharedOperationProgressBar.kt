/*
 * Hosts the shared OperationProgressBar inside a FrameLayout that swallows all touches. The fill
 * and track colours are read once from the theme at construction, and a fraction held in Compose
 * state is updated through update. The ComposeView child is only created when the layout first
 * attaches to a window. It is then reused on later attaches, so update may be called at any time.
 */
package app.iso.gk.ui

import android.content.Context
import android.view.MotionEvent
import android.widget.FrameLayout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import app.iso.gk.R
import app.obvoto.shared.controls.OperationProgressBar
import com.google.android.material.color.MaterialColors

/** Hosts the shared Compose operation progress bar and keeps all touches
 * from reaching its children. A null fraction clears the value. */
class SharedOperationProgressBar(context: Context) : FrameLayout(context) {
    /**
     * Starts at 0f rather than null, so a freshly attached bar shows an empty value.
     */
    private val fraction = mutableStateOf<Float?>(0f)
    private val fill = Color(
        MaterialColors.getColor(this, R.attr.colorPrimary),
    )
    private val track = Color(
        MaterialColors.getColor(this, R.attr.colorSurfaceVariant),
    )

    /**
     * Intercepting every event keeps the ComposeView child from receiving touches; they go to this
     * layout's own onTouchEvent instead.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean = true

    fun update(value: Float?) {
        fraction.value = value
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Guards against adding a second ComposeView when the layout is detached and attached
        // again, since the child is never removed.
        if (childCount != 0) return
        addView(
            ComposeView(context).apply {
                // The composition is released on detach, but the child keeps its content and
                // composes again when the layout is reattached.
                setViewCompositionStrategy(
                    ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool,
                )
                setContent {
                    OperationProgressBar(
                        fraction = fraction.value,
                        modifier = Modifier
                            .fillMaxSize()
                            .semantics {
                                contentDescription = "Operation progress"
                            },
                        color = fill,
                        trackColor = track,
                    )
                }
            },
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
            ),
        )
    }
}
