package app.obvoto.shared.controls

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/**
 * A running sync's activity phase, cycling from 0 to 1 every 1.2 s while [active]; null when no
 * sync runs, so the tab shows no ring.
 */
@Composable
fun syncNavigationActivityPhase(active: Boolean): State<Float>? {
    if (!active) return null
    return rememberInfiniteTransition(label = "Sync activity").animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(durationMillis = 1_200, easing = LinearEasing)),
        label = "Sync activity phase",
    )
}

/**
 * A navigation icon with its activity marks: a ring for [loading] progress (0..1) on the selected
 * tab, a ring for background [activity] (0..1, drawn in [primary]) over an [indeterminate]-coloured
 * track, and a dot in [difference] when the tab has something new ([indicator]).
 */
@Composable
fun NavigationActivityIcon(
    selected: Boolean,
    activity: State<Float>?,
    loading: State<Float>?,
    indicator: Boolean,
    primary: Color,
    indeterminate: Color,
    difference: Color,
    icon: @Composable () -> Unit,
) {
    Box(contentAlignment = Alignment.Center) {
        icon()
        val progress = loading ?: activity
        if (progress != null) {
            Canvas(Modifier.matchParentSize().padding(1.dp)) {
                val stroke = Stroke(width = (if (selected) 2.5f else 2f).dp.toPx(), cap = StrokeCap.Round)
                drawArc(indeterminate, 0f, 360f, false, style = stroke)
                drawArc(primary, -90f, 360f * progress.value.coerceIn(0f, 1f), false, style = stroke)
            }
        }
        if (indicator) {
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .size(8.dp)
                    .background(difference, CircleShape),
            )
        }
    }
}
