package app.iso.gk.ui.edit

import android.widget.ScrollView
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.iso.gk.R
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.ui.ThemedActivity
import app.iso.gk.utils.showMessage
import app.obvoto.shared.screens.MediaEditorHeader
import app.obvoto.shared.screens.MediaEditorHeaderTextAction
import app.obvoto.shared.screens.MediaEditorSpeedControls
import java.io.File

class VideoEditActivity : ThemedActivity() {
    private val headerSpeed: MutableState<Float> = mutableStateOf(1f)
    private val toolsEnabled: MutableState<Boolean> = mutableStateOf(true)

    private val mergeClipEditor by lazy { intent.getBooleanExtra("merge_clip_editor", false) }
    private val canDeleteClip by lazy { intent.getBooleanExtra("merge_clip_can_delete", false) }

    private fun setupEditorHeader(host: ComposeView, saveLabel: Int, landscape: Boolean) {
        host.setContent {
            SharedAndroidTheme(host) {
                // Reading the state values here recomposes the header whenever the tools are
                // enabled, disabled or the speed changes.
                val actionsEnabled = toolsEnabled.value
                val currentSpeed = headerSpeed.value
                val speedDescription = formatMotionSpeed(currentSpeed)
                MediaEditorHeader(
                    stringResource(R.string.close),
                    stringResource(R.string.editor_undo),
                    stringResource(R.string.editor_redo),
                    stringResource(saveLabel),
                    painterResource(R.drawable.ic_close),
                    painterResource(R.drawable.ic_undo),
                    painterResource(R.drawable.ic_redo),
                    actionsEnabled,
                    actionsEnabled,
                    // Only available while previewing at normal speed
                    actionsEnabled && currentSpeed == 1f,
                    this@VideoEditActivity::closeEditorAction,
                    editVideoViewModel::undo,
                    editVideoViewModel::redo,
                    this@VideoEditActivity::performVideoSave,
                    actionsEnabled,
                    if (landscape) 52.dp else 60.dp,
                    { compact ->
                        val resetLabel = stringResource(R.string.reset)
                        // In portrait the label is shortened to "×", while the content description
                        // keeps the full reset text.
                        MediaEditorHeaderTextAction(
                            contentDescription = resetLabel,
                            label = if (landscape) resetLabel else "×",
                            height = if (compact) 38.dp else 48.dp,
                            enabled = actionsEnabled,
                            onClicked = editVideoViewModel::reset,
                        )
                    },
                    { compact ->
                        MediaEditorSpeedControls(
                            label = speedDescription,
                            contentDescription = "Preview speed $speedDescription. Press Done to apply.",
                            decreaseContentDescription = stringResource(R.string.decrease_speed),
                            increaseContentDescription = stringResource(R.string.increase_speed),
                            minusIcon = painterResource(R.drawable.ic_minus),
                            plusIcon = painterResource(R.drawable.ic_plus),
                            canDecrease = actionsEnabled && currentSpeed > MOTION_SPEEDS.first(),
                            canIncrease = actionsEnabled && currentSpeed < MOTION_SPEEDS.last(),
                            compactMode = compact,
                            onDecrease = { adjustMotionSpeed(-1) },
                            onIncrease = { adjustMotionSpeed(1) },
                        )
                    },
                )
            }
        }
    }

    fun performVideoSave() {
        // In the merge clip editor the input path is handed back rather than the edited path. If
        // inputPath is null, nothing happens and no message is shown.
        if (intent.getBooleanExtra("merge_clip_editor", false)) {
            editVideoViewModel.inputPath?.let(::saveVideoChoice)
            return
        }
        val eligibleCreatedPhotoVideo = intent.getStringExtra("created_photo_video_path")
            ?.takeIf {
                // Appending the separator keeps a sibling directory whose name merely starts with
                // the cache directory's name from matching. Canonical paths resolve ".." and
                // symlinks before the comparison, and the path is only accepted when the
                // created-photo flag is also set.
                intent.getBooleanExtra("created_photo_video", false) &&
                    File(it).canonicalPath.startsWith(cacheDir.canonicalPath + File.separator)
            }
        when {
            // This branch is checked before canSave so an unedited video created from a photo can
            // still be saved straight from its cached file. Once the video has edits, the edited
            // path wins.
            !editVideoViewModel.canSave() && eligibleCreatedPhotoVideo != null -> saveVideoChoice(eligibleCreatedPhotoVideo)
            editVideoViewModel.canSave() -> editVideoViewModel.pathEdited.value?.let(::saveVideoChoice)
            else -> showMessage(getString(R.string.edit_the_video_before_saving))
        }
    }

    private fun setupEditorTools() {
        val tools = if (mergeClipEditor) {
            withToolAfterMusic(
                videoEditorTools.filterNot { tool -> tool.id == R.id.btnMergeVideos },
                AndroidEditorTool(
                    id = -1,
                    labelRes = R.string.delete_video,
                    iconRes = R.drawable.ic_delete,
                ),
            )
        } else {
            videoEditorTools
        }
        val container = binding.layoutBottom.videoEditorTools
        container.mountEditorTools(
            tools = tools,
            scrollable = container.parent is ScrollView,
            enabled = { toolsEnabled.value },
            canRunAt = { it != -1 || canDeleteClip },
            onRequiredToolUnavailable = ::editorToolSelectedAction,
        )
    }

    companion object {
        /**
         * This array must stay in ascending order, because first() and last() are the bounds for
         * the minus and plus buttons. It has to contain 1f, or saving could never be enabled.
         */
        private val MOTION_SPEEDS = floatArrayOf(0.5f, 1f, 2f, 4f, 8f, 16f)
    }
}
