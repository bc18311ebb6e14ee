package app.obvoto.shared.controls

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Cover art filling its slot, cropped to fit and rounded by [cornerRadius]. */
@Composable
fun MusicArtworkImage(
    artwork: Painter,
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 0.dp,
    contentDescription: String? = null,
) {
    Image(
        painter = artwork,
        contentDescription = contentDescription,
        modifier = modifier.fillMaxSize().clip(RoundedCornerShape(cornerRadius)),
        contentScale = ContentScale.Crop,
    )
}
