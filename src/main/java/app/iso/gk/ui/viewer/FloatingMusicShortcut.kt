package app.iso.gk.ui.viewer

import android.content.Intent
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.core.view.isVisible
import app.iso.gk.R
import app.iso.gk.ui.SharedActivityTheme
import app.iso.gk.utils.MusicArtwork
import app.obvoto.shared.controls.FloatingMusicArtworkButton
import com.google.android.material.color.MaterialColors

/**
 * Floating artwork button over the main screen while a song is loaded in the playback service.
 * The artwork turns while the song plays; a tap opens the music player.
 */
class FloatingMusicShortcut(private val activity: AppCompatActivity, private val view: FrameLayout) {
    private val now = mutableStateOf<MusicPlaybackState.NowPlaying?>(null)

    init {
        view.isVisible = false
        view.addView(ComposeView(activity).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                val song = now.value ?: return@setContent
                SharedActivityTheme(activity) {
                    // Embedded artwork first, then the artwork uri, then the song itself.
                    val model: Any = song.artwork ?: song.artworkUri ?: song.key
                    val artwork = rememberMusicArtworkPainter(MusicArtwork.Source(model, R.drawable.ic_audiotrack))
                        ?: painterResource(R.drawable.ic_audiotrack)
                    FloatingMusicArtworkButton(
                        title = song.title,
                        artwork = artwork,
                        rotating = song.playing,
                        surface = Color(MaterialColors.getColor(view, R.attr.colorSurfaceContainerHigh)),
                        outline = Color(MaterialColors.getColor(view, R.attr.colorOutline)),
                        onOpen = { activity.startActivity(Intent(activity, MusicPlayerActivity::class.java)) },
                    )
                }
            }
        }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        // Shown only while the service holds a song.
        MusicPlaybackState.current.observe(activity) { playing ->
            now.value = playing
            view.isVisible = playing != null && playing.key.isNotEmpty()
        }
    }
}
