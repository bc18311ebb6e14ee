/*
 * Draws a 17 dp icon for a device connection row in the caller's tint: a check mark when the row's
 * connected value is true and a close mark otherwise, with no content description.
 */
package app.iso.gk.ui.offcanvas

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import app.iso.gk.R

internal class DeviceRowIcon(private val row: DeviceSyncFragment.DeviceConnectionRow) : @Composable (Color) -> Unit {
    @Composable
    override operator fun invoke(tint: Color) {
        Icon(
            painter = painterResource(if (row.connected.value) R.drawable.ic_check else R.drawable.ic_close),
            contentDescription = null,
            modifier = Modifier.size(17.dp),
            tint = tint
        )
    }
}
