/*
 * Swaps the children of a no-data layout for a Compose BrowserEmptyState that copies the old
 * views' text color, size, typeface, background and icon tint. The message and onRetry are Compose
 * state, so any assignment to them recomposes the empty state. Text still set on the detached
 * txtNoData view reaches the Compose rendering through a watcher that copies it into message.
 */
package app.iso.gk.ui.custom

import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout
import androidx.compose.material3.Icon
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import app.iso.gk.databinding.LayoutNoDataBinding
import app.obvoto.shared.controls.BrowserEmptyState

class SharedBrowserEmptyState(
    binding: LayoutNoDataBinding,
    private val iconResource: Int,
    initialMessage: String,
) {
    /**
     * Starts as initialMessage; both callers and the text watcher write it.
     */
    var message by mutableStateOf(initialMessage)

    /**
     * Null until a caller sets it; passed straight to BrowserEmptyState on each recomposition.
     */
    var onRetry: (() -> Unit)? by mutableStateOf(null)

    init {
        // Falls back to 0, transparent black, when the root background is null or not a plain
        // ColorDrawable.
        val backgroundColor = (binding.root.background as? ColorDrawable)?.color ?: 0
        val messageView = binding.txtNoData
        // Views are removed below, but the TextView object stays referenced here, so code that
        // sets its text still drives message; null text becomes an empty string.
        binding.txtNoData.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int,
            ) = Unit

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int,
            ) {
                message = s?.toString().orEmpty()
            }

            override fun afterTextChanged(s: Editable?) = Unit
        })

        // Prefers the icon's tint list default color, else the message text color.
        val iconTint = binding.icon.imageTintList?.defaultColor ?: messageView.currentTextColor
        // Replace the legacy views with a Compose rendering styled like them
        binding.root.removeAllViews()
        binding.root.addView(
            ComposeView(binding.root.context).apply {
                // Disposes the composition when the view tree's lifecycle is destroyed, not merely
                // on detach.
                setViewCompositionStrategy(
                    ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed,
                )
                setContent {
                    // textSize is in pixels; toSp divides by density and font scale, so 42px at
                    // density 2.625 and font scale 1 gives 16sp.
                    val density = LocalDensity.current
                    BrowserEmptyState(
                        message = message,
                        style = TextStyle(
                            color = Color(messageView.currentTextColor),
                            fontSize = with(density) { messageView.textSize.toSp() },
                            fontFamily = FontFamily(messageView.typeface),
                        ),
                        background = Color(backgroundColor),
                        onRetry = onRetry,
                        icon = { modifier ->
                            Icon(
                                painter = painterResource(id = iconResource),
                                contentDescription = null,
                                modifier = modifier,
                                tint = Color(iconTint),
                            )
                        },
                    )
                }
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT,
            ),
        )
    }
}
