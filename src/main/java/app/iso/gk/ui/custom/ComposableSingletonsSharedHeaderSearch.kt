/*
 * Holds two shared composable icon lambdas: a search icon tinted onSurfaceVariant and a close
 * icon. Both are 18dp and decorative, so they have no content description.
 */
package app.iso.gk.ui.custom

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import app.iso.gk.R

internal object ComposableSingletonsSharedHeaderSearch {

    val searchIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_search),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    /**
     * No tint is given, so Icon falls back to the current LocalContentColor.
     */
    val closeIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_close),
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }
}
