/*
 * Paints a circle filled with surface and ringed by outline whose only content is the artwork, and
 * forwards clicks to onOpen. When rotating is true, an infinite transition supplies an angle that
 * the image's graphics layer reads at draw time.
 */
package app.obvoto.shared.controls

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Circular music shortcut that shows only the cover art, optionally rotating it,
 * and opens the music player when clicked.
 */
@Composable
fun FloatingMusicArtworkButton(
    title: String,
    artwork: Painter,
    rotating: Boolean,
    surface: Color,
    outline: Color,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Turning rotating off removes the transition from composition, so turning it back on restarts
    // the spin from 0 degrees.
    val rotation: State<Float>? = if (rotating) {
        // One 360-degree turn takes 12 000 ms at constant speed, 30 degrees per second, and
        // Restart's jump back to 0 is invisible since 0 and 360 are the same angle.
        rememberInfiniteTransition(label = "Music shortcut").animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 12_000, easing = LinearEasing),
                repeatMode = RepeatMode.Restart,
            ),
            label = "Artwork rotation",
        )
    } else {
        null
    }
    // Clipping before background, border and clickable keeps all of them, including the press
    // ripple, inside the circle.
    Box(
        modifier = modifier
            .fillMaxSize()
            .clip(CircleShape)
            .background(surface)
            .border(width = 2.dp, color = outline, shape = CircleShape)
            .clickable(
                role = Role.Button,
                onClick = onOpen,
            )
            .semantics { contentDescription = "Open music player · $title" },
        contentAlignment = Alignment.TopStart,
    ) {
        // Reading rotation.value inside the graphicsLayer block rather than during composition
        // means each frame only updates the layer, without recomposing the Box.
        MusicArtworkImage(
            artwork = artwork,
            modifier = Modifier.graphicsLayer { rotationZ = rotation?.value ?: 0f },
            cornerRadius = 0.dp,
            contentDescription = null,
        )
    }
}
