/*
 * Shows a Material alert dialog whose body is a Compose message asking the user to allow file
 * access. Confirming closes the dialog and calls onOpenSettings. Declining, or cancelling with
 * back or a tap outside, calls onDismiss.
 */
package app.iso.gk.ui

import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import app.obvoto.shared.controls.MessageDialogContent
import com.google.android.material.dialog.MaterialAlertDialogBuilder

fun showFileAccessExplanation(
    context: Context,
    message: String,
    onDismiss: () -> Unit = {},
    onOpenSettings: () -> Unit
) {
    // The dialog is created before its content so the button lambdas can capture it. The
    // ComposeView uses the dialog's themed context.
    val dialog: AlertDialog = MaterialAlertDialogBuilder(context).create()
    val content = ComposeView(dialog.context).apply {
        // The composition is released once the view leaves the window, which happens when the
        // dialog closes.
        setViewCompositionStrategy(
            ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool
        )
        setContent {
            SharedAndroidTheme(this@apply) {
                MessageDialogContent(
                    title = "Allow file access",
                    message = message,
                    confirmLabel = "Open settings",
                    onConfirm = {
                        if (dialog.isShowing) {
                            dialog.dismiss()
                            onOpenSettings()
                        }
                    },
                    dismissLabel = "Not now",
                    onDismiss = {
                        if (dialog.isShowing) {
                            dialog.dismiss()
                            onDismiss()
                        }
                    }
                )
            }
        }
    }
    dialog.setView(content)
    // On Android, dismiss() does not fire the cancel listener, so pressing a button never calls
    // onDismiss twice.
    dialog.setOnCancelListener { onDismiss() }
    dialog.show()
}
