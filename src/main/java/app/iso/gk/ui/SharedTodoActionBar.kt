package app.iso.gk.ui

import android.content.Context
import android.widget.TextView
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import app.iso.gk.R
import app.obvoto.shared.controls.ToolAction
import app.obvoto.shared.controls.ToolActionBar
import com.google.android.material.color.MaterialColors

/**
 * Android implementation of the shared todo editor's bottom action row.
 */
@Composable
fun SharedTodoActionBar(
    c: Context,
    onSync: () -> Unit,
    onTask: () -> Unit,
    onAttach: () -> Unit,
    onVoice: () -> Unit,
    onLink: () -> Unit,
    onMore: () -> Unit,
) {
    // Created once per Context so recompositions reuse it; 10f sets the label size in sp, which
    // the TextView stores in pixels.
    val reference = remember(c) { TextView(c).apply { textSize = 10f } }
    val actionColor = Color(MaterialColors.getColor(reference, R.attr.colorOnSurface))
    // Each id is also its label; an id that matches no branch in the two when blocks below falls
    // to the More callback and icon.
    val actions = listOf("Sync", "Task", "Attach", "Voice", "Link", "More").map { ToolAction(it, it) }
    // Keyed on every callback so the dispatcher is rebuilt only when one of them changes.
    val onClick = remember(onSync, onTask, onAttach, onVoice, onLink, onMore) {
        { actionId: String ->
            when (actionId) {
                "Sync" -> onSync()
                "Task" -> onTask()
                "Attach" -> onAttach()
                "Voice" -> onVoice()
                "Link" -> onLink()
                else -> onMore()
            }
        }
    }
    val background = sharedPageBackground(c)
    val textStyle = TextStyle(
        color = Color(reference.currentTextColor),
        fontSize = with(LocalDensity.current) { reference.textSize.toSp() },
        fontFamily = FontFamily(reference.typeface),
    )
    ToolActionBar(
        actions = actions,
        onAction = onClick,
        modifier = background,
        labelStyle = textStyle,
        icon = { actionId, _ ->
            Icon(
                painter = painterResource(when (actionId) {
                    "Sync" -> R.drawable.ic_device_sync
                    "Task" -> R.drawable.ic_plus
                    "Attach" -> R.drawable.ic_photo
                    "Voice" -> R.drawable.ic_microphone
                    "Link" -> R.drawable.ic_link
                    else -> R.drawable.ic_more
                }),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = actionColor,
            )
        },
    )
}

@Composable
fun sharedPageBackground(c: Context): Modifier {
    val background = remember(c) {
        val attrs = c.obtainStyledAttributes(intArrayOf(android.R.attr.windowBackground))
        // The finally block recycles the TypedArray even if getDrawable throws; a missing drawable
        // yields null, and then nothing is drawn.
        try { attrs.getDrawable(0) } finally { attrs.recycle() }
    }
    val draw = remember<DrawScope.() -> Unit>(background) {
        {
            background?.let {
                // Bounds are reset on each draw, so the drawable fills the area after a resize.
                it.setBounds(0, 0, size.width.toInt(), size.height.toInt())
                it.draw(drawContext.canvas.nativeCanvas)
            }
        }
    }
    return Modifier.drawBehind(draw)
}
