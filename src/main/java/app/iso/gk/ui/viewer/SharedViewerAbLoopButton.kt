/*
 * Wraps the shared A/B loop button in a view whose active state follows the View selected flag.
 * setSelected copies each change into Compose state, and clicks go through performClick so the
 * view's normal click listeners fire.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.util.AttributeSet
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import app.iso.gk.ui.SharedAndroidTheme
import app.obvoto.shared.controls.ViewerAbLoopButton

internal class SharedViewerAbLoopButton(
    context: Context,
    attrs: AttributeSet?,
) : SharedViewerTextControl(context, attrs) {
    private var active = mutableStateOf(isSelected)

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        // If the superclass constructor calls setSelected, active is not yet assigned at that
        // point, and the safe calls here and in Content allow for that.
        active?.value = selected
    }

    @Composable
    override fun Content() {
        SharedAndroidTheme(this) {
            ViewerAbLoopButton(
                active = active?.value == true,
                onClick = remember(this) { { performClick() } },
                modifier = Modifier.fillMaxSize(),
                enabled = controlEnabled,
                activeTint = MaterialTheme.colorScheme.primary,
            )
        }
    }
}
