/*
 * Shows a non-cancelable dialog for the transfer request currently held in
 * TransferConflicts.pending and turns the user's choice into a decision sent back through
 * TransferConflicts.answer. onCreateDialog reads pending once and picks one dialog in a fixed
 * order: a closing message when nothing is pending, a full-screen mirror warning, an interruption
 * warning for sync folders or scan labels, or else the file conflict chooser. Each request-based
 * dialog observes pending and closes itself once pending no longer holds the exact request it was
 * built for. onStart reads pending again and restyles the window to full-screen black only when
 * that value carries mirror warnings.
 */
package app.iso.gk.ui.offcanvas

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.format.Formatter
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.DialogFragment
import app.iso.gk.R
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.utils.TransferConflictPreferences
import app.iso.gk.utils.TransferConflicts
import app.obvoto.shared.controls.MessageDialogContent
import app.obvoto.shared.screens.MirrorDestinationWarning
import app.obvoto.shared.screens.TransferConflictActionButton
import app.obvoto.shared.screens.TransferConflictDetails
import app.obvoto.shared.screens.TransferConflictDialogBody
import app.obvoto.shared.screens.TransferConflictOption
import app.obvoto.shared.screens.TransferFileConflictAction
import app.obvoto.shared.screens.TransferFileConflictContent
import app.obvoto.shared.screens.TransferInterruptionAction
import app.obvoto.shared.screens.TransferInterruptionContent
import app.obvoto.shared.screens.TransferInterruptionWarning
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.switchmaterial.SwitchMaterial
import java.text.DateFormat
import java.util.Date

/**
 * The fragment keeps no request of its own, so every branch works from the value pending holds at
 * the moment the dialog is built.
 */
class TransferConflictSheet : DialogFragment() {
    /**
     * onStart runs after onCreateDialog, so the dialog and its window already exist when they are
     * restyled here.
     */
    override fun onStart() {
        super.onStart()
        // The mirror warning is shown full screen on a black background.
        val warnings = TransferConflicts.pending.value?.mirrorWarnings?.isNotEmpty() == true
        if (warnings) {
            dialog?.window?.apply {
                setBackgroundDrawable(ColorDrawable(android.graphics.Color.BLACK))
                setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT
                )
                setGravity(Gravity.CENTER)
                statusBarColor = android.graphics.Color.BLACK
                navigationBarColor = android.graphics.Color.BLACK
                // Setting both flags to false draws the status and navigation bar icons in light
                // colors, so they stay visible on the black bars set just above.
                WindowInsetsControllerCompat(this, decorView).apply {
                    isAppearanceLightStatusBars = false
                    isAppearanceLightNavigationBars = false
                }
            }
        }
    }

    /**
     * Neither callback dismisses the dialog itself; after answer is called, the observer
     * registered below closes the dialog once pending moves off this request.
     */
    private fun mirrorWarning(request: TransferConflicts.Request): Dialog {
        val context = requireContext()
        val content = ComposeView(context).apply {
            // The composition is disposed when the view leaves the window, so a dismissed dialog
            // does not keep its Compose content alive.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContent {
                SharedAndroidTheme(this) {
                    MirrorDestinationWarning(
                        filename = request.name,
                        destination = request.targetPath,
                        mirrorPolicies = request.mirrorWarnings,
                        copy = request.copyOnly,
                        onCancel = { TransferConflicts.answer(request, TransferConflicts.Decision(TransferConflicts.Action.CANCEL)) },
                        onAccept = { TransferConflicts.answer(request, TransferConflicts.Decision(TransferConflicts.Action.ACCEPT_MIRROR)) })
                }
            }
        }
        // The check uses identity (!==), so any other Request object closes the dialog, even one
        // equal in content; dismissAllowingStateLoss lets it close even after the fragment's state
        // has been saved.
        TransferConflicts.pending.observe(this) { pending -> if (pending !== request) dismissAllowingStateLoss() }
        // A no-action-bar Material theme gives a plain full-window dialog with no title area,
        // matching the MATCH_PARENT layout applied in onStart.
        return Dialog(context, android.R.style.Theme_Material_NoActionBar).apply { setContentView(content) }
    }

    /**
     * Each of the three interruption answers maps to exactly one transfer action, for example WAIT
     * becomes WAIT_SCAN, and the decision carries no apply-to-all flag.
     */
    private fun interruptionWarning(
        request: TransferConflicts.Request, warning: TransferInterruptionWarning
    ): Dialog {
        val context = requireContext()
        val content = ComposeView(context).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContent {
                SharedAndroidTheme(this) {
                    TransferInterruptionContent(warning, onAnswer = { action ->
                        val decision = when (action) {
                            TransferInterruptionAction.WAIT -> TransferConflicts.Action.WAIT_SCAN
                            TransferInterruptionAction.CONTINUE -> TransferConflicts.Action.CONTINUE_SCAN
                            TransferInterruptionAction.CANCEL -> TransferConflicts.Action.CANCEL
                        }
                        TransferConflicts.answer(request, TransferConflicts.Decision(decision))
                    })
                }
            }
        }
        TransferConflicts.pending.observe(this) { pending -> if (pending !== request) dismissAllowingStateLoss() }
        return MaterialAlertDialogBuilder(context).setView(content).create()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Back presses and outside touches do nothing, so the dialog closes only through an
        // answer, the Close button, or a change of pending.
        isCancelable = false
        val c = requireContext()
        // When pending is null, for example because the request was answered before the dialog was
        // built, the user sees a message whose Close button dismisses it, and no observer is
        // registered on this path.
        val request = TransferConflicts.pending.value ?: return MaterialAlertDialogBuilder(c)
            .setView(ComposeView(c).apply {
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
                setContent {
                    SharedAndroidTheme(this) {
                        MessageDialogContent(
                            "Conflict resolved",
                            "",
                            "Close",
                            onDismiss = { dismiss() })
                    }
                }
            }).create()
        // The order of checks sets precedence: a request with both sync folders and scan labels
        // gets only the active-sync warning, and mirror warnings outrank both.
        if (request.mirrorWarnings.isNotEmpty()) return mirrorWarning(request)
        if (request.syncFolders.isNotEmpty()) return interruptionWarning(
                request, TransferInterruptionWarning.activeSync(
                    request.operation, request.syncFolders,
                    if (request.unknownLocation) {
                        "Android has not provided this file\u2019s location."
                    } else {
                        null
                    })
            )
        if (request.scanLabels.isNotEmpty()) {
            // The duplicate-scan warning gets its verb from copyOnly, while the active-sync
            // warning uses request.operation as given.
            val operation = if (request.copyOnly) "Copy" else "Move"
            return interruptionWarning(request, TransferInterruptionWarning.duplicateScan(operation, request.scanLabels))
        }
        // These three views are never shown; they exist only so their themed text colors, sizes
        // and typefaces can be copied into the Compose styles below.
        val messageView = TextView(c)
        val checkbox = SwitchMaterial(c)
        val rememberBtn = Button(c)
        // The given fallback color is used when the theme does not resolve colorButtonNormal for
        // the button.
        val buttonBg = Color(MaterialColors.getColor(rememberBtn, R.attr.colorButtonNormal, 0xFF444444.toInt()))
        // Both detail records are formatted once, outside the composition, so recomposition does
        // not reformat sizes and dates.
        val source = fileDetails(c, request.sourcePath, request.sourceSize, request.sourceDate)
        val target = fileDetails(c, request.targetPath, request.targetSize, request.targetDate)

        val dialog = ComposeView(c).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContent {
                val density = LocalDensity.current
                val inheritedTextColor = Color(messageView.currentTextColor)
                val messageStyle = TextStyle(
                    color = inheritedTextColor,
                    fontSize = with(density) { messageView.textSize.toSp() },
                    fontFamily = FontFamily(messageView.typeface)
                )
                val checkboxStyle = TextStyle(
                    color = Color(checkbox.currentTextColor),
                    fontSize = with(density) { checkbox.textSize.toSp() },
                    fontFamily = FontFamily(checkbox.typeface)
                )
                val buttonStyle = TextStyle(
                    fontSize = with(density) { rememberBtn.textSize.toSp() },
                    fontFamily = FontFamily(rememberBtn.typeface)
                )
                // Keyed on request, both toggles start false and survive recomposition; within one
                // dialog the request never changes.
                val applyToAll = remember(request) { mutableStateOf(false) }
                val rememberDecision = remember(request) { mutableStateOf(false) }
                SharedAndroidTheme(messageView) {
                    TransferConflictDialogBody(
                        title = "${request.name} already exists",
                        message = "Choose how to handle this file.",
                        titleStyle = MaterialTheme.typography.headlineSmall,
                        padding = PaddingValues(24.dp, 16.dp)
                    ) {
                        TransferFileConflictContent(
                            source = source,
                            target = target,
                            messageStyle,
                            messageStyle,
                            true,
                            true,
                            applyToAll = TransferConflictOption("Apply to all files", applyToAll.value) { applyToAll.value = it },
                            remember = TransferConflictOption("Remember", rememberDecision.value)
                            { rememberDecision.value = it },
                            optionStyle = checkboxStyle,
                            note = {
                                BasicText(
                                    "Remember saves the selected action for this exact filename in future moves and copies.",
                                    modifier = Modifier.fillMaxWidth(), style = messageStyle
                                )
                            },
                            action = { choice ->
                                TransferConflictActionButton(
                                    choice.label,
                                    {
                                        // The toggle values are read when the button is clicked,
                                        // so the handler sees the latest switch positions.
                                        answerFromDialog(
                                            request,
                                            c,
                                            choice,
                                            applyToAll.value,
                                            rememberDecision.value
                                        )
                                    },
                                    background = buttonBg,
                                    foreground = Color(rememberBtn.currentTextColor),
                                    textStyle = buttonStyle,
                                    elevation = ButtonDefaults.buttonElevation(),
                                    insets = PaddingValues(4.dp, 4.dp)
                                )
                            }
                        )
                    }
                }
            }
        }
        // Same identity-based observer as the warning dialogs: any change of pending to another
        // request or to null closes this chooser.
        TransferConflicts.pending.observe(this) { pending -> if (pending !== request) dismissAllowingStateLoss() }
        return MaterialAlertDialogBuilder(c).setView(dialog).create()
    }

    /**
     * Sizes are formatted in locale-aware units, and any date of zero or below counts as missing;
     * a date of 0 shows "Date unavailable", while a positive value is read as epoch milliseconds
     * by Date.
     */
    private fun fileDetails(c: Context, path: String, size: Long, date: Long) =
        TransferConflictDetails(
            size = Formatter.formatFileSize(c, size),
            date = if (date > 0) {
                DateFormat.getDateTimeInstance().format(Date(date))
            } else {
                "Date unavailable"
            }, path = path
        )

    companion object {
        // Nothing in this class reads the tag.
        const val TAG = "transfer-conflict"
    }

    private fun answerFromDialog(
        request: TransferConflicts.Request, c: Context,
        choice: TransferFileConflictAction, applyToAll: Boolean,
        remember: Boolean
    ) {
        // Each dialog choice maps one to one onto a transfer action.
        val action = when (choice) {
            TransferFileConflictAction.OVERWRITE -> TransferConflicts.Action.OVERWRITE
            TransferFileConflictAction.NEWER -> TransferConflicts.Action.NEWER
            TransferFileConflictAction.RENAME -> TransferConflicts.Action.RENAME
            TransferFileConflictAction.SKIP -> TransferConflicts.Action.SKIP
            TransferFileConflictAction.CANCEL -> TransferConflicts.Action.CANCEL
        }
        // A choice is saved for this filename only when Remember is on, the action is not CANCEL,
        // and the request's answer is not yet completed, so a click that arrives after the request
        // was already answered saves nothing.
        if (remember && action != TransferConflicts.Action.CANCEL && !request.answer.isCompleted) {
            TransferConflictPreferences.remember(c, request.name, action)
        }
        // The apply-to-all flag travels with the decision, and the dialog then closes directly
        // instead of waiting for the pending observer.
        TransferConflicts.answer(request, TransferConflicts.Decision(action, applyToAll))
        dismiss()
    }
}
