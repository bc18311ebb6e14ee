/*
 * Renders an album card's summary in Compose while taking its text styling from the card's
 * view-binding TextViews. The title, total string and photo and video counts are Compose state, so
 * assigning them from outside recomposes Content. Content draws AlbumInfoPanel on an inset surface
 * color and fills it with AlbumSummaryContent. Its icon slot picks the photo or video drawable by
 * a flag and tints it with the count TextView's text color.
 */
package app.iso.gk.viewholder

import android.widget.TextView

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density

import app.iso.gk.R
import app.iso.gk.databinding.CardAlbumBinding
import app.obvoto.shared.controls.AlbumInfoPanel
import app.obvoto.shared.controls.AlbumSummaryContent

class SharedAlbumSummary(b: CardAlbumBinding) {
    /**
     * Both bound views serve only as style sources here; this class never sets their text.
     */
    private val heading = b.txtName
    private val count = b.txtNrItems
    var title by mutableStateOf("")
    /**
     * The total is held as a string, starting at "0" rather than empty.
     */
    var total by mutableStateOf("0")
    /**
     * Int-specialised state holders keep the counts unboxed.
     */
    var photos by mutableIntStateOf(0)
    var videos by mutableIntStateOf(0)

    @Composable
    fun Content() {
        // contentStyle is a Density extension, so the density is read once here to convert the
        // TextViews' pixel sizes into sp.
        val density = LocalDensity.current
        AlbumInfoPanel(
            colorResource(R.color.media_inset_surface),
        ) {
            AlbumSummaryContent(
                title = title,
                total = total,
                photos = photos,
                videos = videos,
                titleStyle = density.contentStyle(heading),
                countStyle = density.contentStyle(count)
            ) { isPhotoIcon, size ->
                Icon(
                    painterResource(
                        if (isPhotoIcon) R.drawable.ic_photo else R.drawable.ic_video
                    ),
                    null,
                    size,
                    count.currentTextColor.let(::Color)
                )
            }
        }
    }

    // Carries the TextView's color, size and typeface over to a Compose TextStyle
    private fun Density.contentStyle(v: TextView) = TextStyle(
        color = Color(v.currentTextColor),
        fontSize = v.textSize.toSp(),
        fontFamily = FontFamily(v.typeface)
    )
}
