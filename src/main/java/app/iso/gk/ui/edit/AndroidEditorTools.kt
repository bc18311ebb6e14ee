/*
 * Declares the ordered tool sets for the video and photo editors and mounts a chosen set as a
 * Compose tool strip inside an existing ComposeView. Each tool's resource id is the key
 * throughout: the caller's enablement, long-press, label-colour and click callbacks all receive
 * that id. A tool list flows through mountEditorTools, where each entry becomes an
 * EditorToolAction, and then into EditorToolStrip. Taps on the strip are routed back to the
 * caller's onClick as the tool's id.
 */
package app.iso.gk.ui.edit

import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.iso.gk.R
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.ui.galleryActionPainter
import app.obvoto.shared.screens.EditorToolAction
import app.obvoto.shared.screens.EditorToolStrip
import app.obvoto.shared.screens.EditorToolWidth
import kotlin.math.roundToInt

/**
 * List order is the on-screen order of the video strip. The mute entry supplies a separate
 * accessibility string in place of its visible label.
 */
internal val videoEditorTools = listOf(
    AndroidEditorTool(R.id.btnMergeVideos, R.string.merge, R.drawable.ic_merge),
    AndroidEditorTool(R.id.btnTrim, R.string.trim, R.drawable.ic_trim),
    AndroidEditorTool(R.id.btnVideoFilters, R.string.filters, R.drawable.ic_video_filters),
    AndroidEditorTool(R.id.btnCrop, R.string.crop, R.drawable.ic_crop),
    AndroidEditorTool(R.id.btnText, R.string.text, R.drawable.ic_text_fields),
    AndroidEditorTool(R.id.btnBackgroundMusic, R.string.music, R.drawable.ic_audiotrack),
    AndroidEditorTool(
        R.id.btnSilent,
        R.string.mute,
        R.drawable.ic_silent,
        accessibilityLabelRes = R.string.editor_remove_audio
    ),
    AndroidEditorTool(R.id.btnFadeIn, R.string.fade_in, R.drawable.ic_fade_in_out),
    AndroidEditorTool(R.id.btnFadeOut, R.string.fade_out, R.drawable.ic_transition_fade),
    AndroidEditorTool(R.id.btnFadeInOut, R.string.fade_in_out, R.drawable.ic_transition_in_out),
    AndroidEditorTool(R.id.btnGif, R.string.editor_gif_tool, R.drawable.ic_gif),
    AndroidEditorTool(R.id.btnVideoPip, R.string.video_pip, R.drawable.ic_video_pip),
    AndroidEditorTool(R.id.btnPip, R.string.pip, R.drawable.ic_pip),
    AndroidEditorTool(R.id.btnRotate, R.string.rotate, R.drawable.ic_rotate),
    AndroidEditorTool(R.id.btnReverse, R.string.reverse, R.drawable.ic_reverse),
    AndroidEditorTool(R.id.btnStopMotion, R.string.stop_m, R.drawable.ic_stop_motion),
    AndroidEditorTool(R.id.btnFlipHorizontal, R.string.flip_h, R.drawable.ic_flip),
    AndroidEditorTool(R.id.btnFlipVertical, R.string.flip_v, R.drawable.ic_flip_vertical)
)

/**
 * Photo tools carry their own view ids, distinct from the video ids, so one click handler can tell
 * the two editors' actions apart.
 */
internal val photoEditorTools = listOf(
    AndroidEditorTool(R.id.btnSlideshow, R.string.slideshow, R.drawable.ic_slideshow),
    AndroidEditorTool(R.id.btnPhotoFilters, R.string.filters, R.drawable.ic_video_filters),
    AndroidEditorTool(R.id.btnPhotoCrop, R.string.crop, R.drawable.ic_crop),
    AndroidEditorTool(R.id.btnPhotoText, R.string.text, R.drawable.ic_text_fields),
    AndroidEditorTool(R.id.btnPhotoMusic, R.string.add_music, R.drawable.ic_audiotrack),
    AndroidEditorTool(R.id.btnPhotoFadeIn, R.string.fade_in, R.drawable.ic_fade_in_out),
    AndroidEditorTool(R.id.btnPhotoFadeOut, R.string.fade_out, R.drawable.ic_transition_fade),
    AndroidEditorTool(R.id.btnPhotoFadeBoth, R.string.fade_in_out, R.drawable.ic_transition_fade),
    AndroidEditorTool(R.id.btnPhotoGif, R.string.editor_gif_tool, R.drawable.ic_gif),
    AndroidEditorTool(R.id.btnPhotoVideoPip, R.string.video_pip, R.drawable.ic_video_pip),
    AndroidEditorTool(R.id.btnPhotoPip, R.string.editor_photo_pip, R.drawable.ic_pip),
    AndroidEditorTool(R.id.btnPhotoRotate, R.string.rotate, R.drawable.ic_rotate),
    AndroidEditorTool(R.id.btnPhotoStopMotion, R.string.editor_stop_motion, R.drawable.ic_stop_motion),
    AndroidEditorTool(R.id.btnPhotoFlipH, R.string.flip_h, R.drawable.ic_flip),
    AndroidEditorTool(R.id.btnPhotoFlipV, R.string.flip_v, R.drawable.ic_flip_vertical),
    AndroidEditorTool(R.id.btnPhotoSticker, R.string.editor_stickers, R.drawable.ic_sticker),
    AndroidEditorTool(R.id.btnPhotoEmoji, R.string.editor_emoji, R.drawable.ic_emoji_emotions),
    AndroidEditorTool(R.id.btnPhotoBrush, R.string.brush, R.drawable.ic_brush),
    AndroidEditorTool(R.id.btnPhotoEraser, R.string.editor_eraser, R.drawable.ic_rubber)
)

// Inserts the tool right after the music tool, or at the front when there is none.
internal fun List<AndroidEditorTool>.withToolAfterMusic(tool: AndroidEditorTool): List<AndroidEditorTool> {
    // indexOfFirst returns -1 when no tool matches, so insertAt becomes 0. If music sits at index
    // 5, insertAt is 6: the first six tools, then the new tool, then the rest.
    val insertAt = indexOfFirst { it.id == R.id.btnBackgroundMusic } + 1
    return take(insertAt) + tool + drop(insertAt)
}

/**
 * Callers should treat the tool id as the only identity. The id-based callbacks are read during
 * composition, so their results reflect state at each recomposition.
 */
internal fun ComposeView.mountEditorTools(
    tools: List<AndroidEditorTool>,
    vertical: Boolean = false,
    disabledAlpha: Float = 0.5f,
    itemWidth: Dp = EditorToolWidth,
    itemHeight: Dp = 48.dp,
    toolbarEnabled: () -> Boolean = { true },
    isEnabled: (Int) -> Boolean = { true },
    onLongPress: (Int) -> (() -> Unit)? = { null },
    labelColor: (Int) -> Color? = { null },
    onClick: (Int) -> Unit
) {
    // In vertical mode the view keeps whatever width its layout already gives it.
    if (!vertical) {
        // This converts the item width from dp to pixels, rounding per item before multiplying.
        // For example, 64dp at density 2.75 gives 176 px, so 18 tools make a 3168 px wide strip,
        // wide enough for a horizontal scroller to hold every item.
        val width = (itemWidth.value * resources.displayMetrics.density).roundToInt()
        // This mutates the view's existing layout params, so the view must already have them (for
        // example, from inflation). Reassigning them makes the view request a new layout.
        layoutParams = layoutParams.apply {
            this.width = tools.size * width
        }
    }

    // The composition is kept across detach and reattach and is disposed only when the owning
    // view-tree lifecycle is destroyed.
    setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
    setContent {
        SharedAndroidTheme(this) {
            // Actions are rebuilt on every recomposition. The label and accessibility text are
            // resolved from string resources, and a resource accessibility label takes precedence
            // over the plain accessibilityLabel field.
            val actions = tools.map { tool ->
                EditorToolAction(
                    key = tool,
                    label = stringResource(tool.label),
                    enabled = isEnabled(tool.id),
                    accessibilityLabel = tool.accessibilityLabelRes?.let { stringResource(it) }
                        ?: tool.accessibilityLabel,
                    onLongClick = onLongPress(tool.id),
                    labelColor = labelColor(tool.id)
                )
            }
            // remember(onClick) keeps one lambda instance while onClick is unchanged, so
            // recompositions do not hand the strip a new handler. The lambda maps the tapped tool
            // back to its id. Icons are painted from each tool's drawable resource.
            EditorToolStrip(
                actions = actions,
                vertical = vertical,
                enabled = toolbarEnabled(),
                onAction = remember(onClick) { { tool: AndroidEditorTool -> onClick(tool.id) } },
                disabledAlpha = disabledAlpha,
                itemWidth = itemWidth,
                itemHeight = itemHeight,
                icon = { galleryActionPainter(it.icon) }
            )
        }
    }
}
