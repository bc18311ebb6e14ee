package app.iso.gk.ui.edit

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.iso.gk.R
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.ui.ThemedActivity
import app.iso.gk.utils.duration
import app.obvoto.shared.controls.ConnectedChoiceTabs
import app.obvoto.shared.editor.EditorCutoutBoundaries
import app.obvoto.shared.editor.EditorTrimBoundarySummary
import app.obvoto.shared.editor.EditorVideoPanelToolbar

class VideoEditActivity : ThemedActivity() {

    companion object

    /**
     * The tabs rely on this declaration order: the selected tab comes from the ordinal, and a tab
     * index maps back through entries. Reordering the constants swaps the tabs.
     */
    private enum class TrimPanelMode { TRIM, CUTOUT }

    // Keeps the view model's trim times in step with the current trim range.
    private fun updateTrimViewModelTimes() {
        editVideoViewModel.apply {
            // The millisecond fields and their formatted counterparts are written together so both
            // forms describe the same range.
            startTimeMs = trimStartMs
            endTimeMs = trimEndMs
            // Duration is end minus start. For example, 2000 to 9500 ms gives 7500 ms.
            trimDurationMs = trimEndMs - trimStartMs

            startTime = trimStartMs.duration
            endTime = trimEndMs.duration
            trimDuration = (trimEndMs - trimStartMs).duration
        }
    }

    // Builds the trim toolbar with its boundary summary, the cutout boundary list and the trim/cutout tabs.
    private fun setupTrimControls() {
        binding.layoutTrimVideo.apply {
            trimToolbar.apply {
                // This strategy keeps the composition when the view is detached from the window
                // and disposes it only when the view tree's lifecycle is destroyed. The other two
                // panels use the same strategy.
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
                setContent {
                    // this@apply is the ComposeView being set up, not the activity.
                    SharedAndroidTheme(this@apply) {
                        EditorVideoPanelToolbar(
                            closeContentDescription = stringResource(R.string.close),
                            doneContentDescription = stringResource(R.string.done),
                            closeIcon = painterResource(R.drawable.ic_close),
                            onClose = ::trimCloseAction,
                            onDone = ::trimDoneAction,
                            donePulse = trimDonePulse,
                            modifier = Modifier.fillMaxSize(),
                        ) {
                            // Read once so the start and end labels come from the same pair.
                            val labels = trimLabelRange
                            // Start and end labels are only shown in trim mode.
                            EditorTrimBoundarySummary(
                                startLabel = if (trimPanelMode == TrimPanelMode.TRIM) labels.first else null,
                                endLabel = if (trimPanelMode == TrimPanelMode.TRIM) labels.second else null,
                                durationLabel = trimLabelDuration,
                                durationContentDescription = stringResource(R.string.duration),
                                startContentDescription = stringResource(R.string.trim_start_time),
                                endContentDescription = stringResource(R.string.trim_end_time),
                                onStartClick = { showTrimTimePicker(true) },
                                onEndClick = { showTrimTimePicker(false) },
                                modifier = Modifier.fillMaxSize(),
                            )
                        }
                    }
                }
            }

            cutoutTimes.apply {
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
                setContent {
                    SharedAndroidTheme(this@apply) {
                        // Handle 2 opens the start-time picker and handle 3 the end-time picker,
                        // each passing its own index as cutoutHandle.
                        EditorCutoutBoundaries(
                            labels = cutoutLabelTimes,
                            // Even handles are cutout starts, odd handles are cutout ends.
                            onCardClick = { handleIndex ->
                                showTrimTimePicker(
                                    start = handleIndex % 2 == 0,
                                    cutoutHandle = handleIndex,
                                )
                            },
                        )
                    }
                }
            }

            toggleTrimMode.apply {
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
                setContent {
                    SharedAndroidTheme(this@apply) {
                        ConnectedChoiceTabs(
                            labels = listOf(
                                stringResource(R.string.trim),
                                stringResource(R.string.cutout),
                            ),
                            selectedIndex = trimPanelMode.ordinal,
                            onTabSelected = { index -> applyTrimPanelMode(TrimPanelMode.entries[index]) },
                            modifier = Modifier.fillMaxSize(),
                            height = 42.dp,
                            buttonSpacing = 3.dp,
                            selectedContainerColor = Color.White,
                            unselectedContainerColor = Color.White.copy(alpha = 0.18f),
                            unselectedContentColor = Color.White,
                            unselectedBorderColor = Color.White.copy(alpha = 0.48f),
                        )
                    }
                }
            }
        }
    }

}
