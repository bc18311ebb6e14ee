/*
 * Builds and shows a modal update dialog whose content is a Compose ReleaseUpdatePrompt, themed
 * with the host activity's Material colors. show creates the UpdatePromptDialog first, wires the
 * prompt to it, sets cancelability, then shows it and styles and sizes its window. The returned
 * dialog lets callers toggle updateEnabled or dismiss it, and preview reuses show with fixed
 * sample text.
 */
package app.iso.gk.release

import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import app.iso.gk.R
import app.obvoto.shared.controls.ReleaseUpdatePrompt
import com.google.android.material.color.MaterialColors

object UpdatePrompt {
    fun show(
        activity: ComponentActivity,
        required: Boolean,
        highlights: List<String>,
        preview: Boolean = false,
        onUpdate: (UpdatePromptDialog) -> Unit,
        onCancel: () -> Unit = {}
    ): UpdatePromptDialog {
        // Created before the content so the onUpdate and onCancel lambdas and the updateEnabled
        // read capture this same instance.
        val dialog = UpdatePromptDialog(activity)
        // Throwaway view used only to resolve the activity's theme colors
        val theme = TextView(activity)
        val primary = MaterialColors.getColor(theme, R.attr.colorPrimary)
        val surface = MaterialColors.getColor(theme, R.attr.colorSurface)
        val onSurface = MaterialColors.getColor(theme, R.attr.colorOnSurface)
        val onPrimary = MaterialColors.getColor(theme, R.attr.colorOnPrimary)
        // Highlight icons cycle by index modulo size, so with three icons the fourth highlight
        // (index 3) gets ic_qr_code again.
        val icons = listOf(R.drawable.ic_qr_code, R.drawable.ic_file_text, R.drawable.ic_share)
        val composeView = ComposeView(activity).apply {
            // A ComposeView hosted in a dialog window needs lifecycle and saved-state owners from
            // the view tree to compose, so they are taken from the activity.
            setViewTreeLifecycleOwner(activity)
            setViewTreeSavedStateRegistryOwner(activity)
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContent {
                MaterialTheme(
                    colorScheme = lightColorScheme(
                        primary = Color(primary),
                        onPrimary = Color(onPrimary),
                        surface = Color(surface),
                        onSurface = Color(onSurface)
                    )
                ) {
                    // updateEnabled is read through Compose state, so setting it on the returned
                    // dialog recomposes the prompt. The cancel action calls onCancel and then
                    // dismisses, and dismiss does not fire the cancel listener.
                    ReleaseUpdatePrompt(
                        required = required,
                        highlights = highlights,
                        onUpdate = { onUpdate(dialog) },
                        onCancel = {
                            onCancel()
                            dialog.dismiss()
                        },
                        updateEnabled = dialog.updateEnabled,
                        preview = preview,
                        highlightIcon = { index ->
                            Icon(
                                painter = painterResource(icons[index % icons.size]),
                                contentDescription = null,
                                modifier = Modifier.size(24.dp)
                            )
                        }
                    )
                }
            }
        }
        dialog.setContentView(composeView)
        // A required prompt can't be cancelled with back unless it is a preview, so required=true
        // with preview=false gives false.
        dialog.setCancelable(!required || preview)
        dialog.setCanceledOnTouchOutside(false)
        // Back-press cancellation reports through the same onCancel as the prompt's cancel action.
        dialog.setOnCancelListener { onCancel() }
        dialog.show()
        dialog.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(0.65f)
            val density = activity.resources.displayMetrics.density
            val maxWidth = (500 * density).toInt()
            val screenWidth = activity.resources.displayMetrics.widthPixels
            // Width is the screen minus 32dp of margin, capped at 500dp. At density 2 on a 1080px
            // screen, min(1016, 1000) gives 1000px.
            setLayout(minOf(screenWidth - (32 * density).toInt(), maxWidth), WindowManager.LayoutParams.WRAP_CONTENT)
        }
        return dialog
    }

    /**
     * onCancel keeps its empty default here.
     */
    fun preview(activity: ComponentActivity, required: Boolean): UpdatePromptDialog {
        return show(
            activity = activity,
            required = required,
            highlights = listOf(
                "Pair devices with QR codes",
                "View documents in obvoTo",
                "Follow every Quick Share transfer"
            ),
            preview = true,
            onUpdate = {
                it.dismiss()
                Toast.makeText(activity, "Preview only — no update installed", Toast.LENGTH_SHORT).show()
            }
        )
    }
}
