/*
 * Keeps one reusable composable lambda that draws an 18 dp search icon. It has no content
 * description and takes its tint from the theme's onSurfaceVariant color.
 */
package app.iso.gk.ui.mainnavigation

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import app.iso.gk.R

object ComposableSingletonsSearchFragmentKt {
    internal val searchIcon: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.ic_search),
            null,
            Modifier.size(18.dp),
            MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
