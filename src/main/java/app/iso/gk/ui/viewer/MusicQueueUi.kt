package app.iso.gk.ui.viewer

import android.content.Context
import android.content.ContextWrapper
import android.widget.LinearLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.R
import app.iso.gk.ui.SharedActivityTheme
import app.obvoto.shared.controls.MusicSongRow
import com.google.android.material.color.MaterialColors

object MusicQueueUi {

  class Row(val root: LinearLayout, val state: SongState) : RecyclerView.ViewHolder(root)

  class Label {
    /**
     * Text is stored as a String in snapshot state, so setting it recomposes the row; span styling
     * on the incoming CharSequence is dropped.
     */
    private var value: String by mutableStateOf("")

    var text: CharSequence
      get() = value
      set(value) { this.value = value.toString() }
  }

  class PlaybackProgress(
    val value: MutableState<Float> = mutableStateOf(0f))

  class LayoutState {
    /**
     * NO_POSITION (-1) means no current song. Any other value bolds the title and adds the
     * trailing spacer.
     */
    var currentSong by mutableIntStateOf(RecyclerView.NO_POSITION)
  }

  class SongState(c: Context) {
    val artwork = MusicArtwork(c)
    val name = Label()
    val detail = Label()
    val duration = Label()
    val layout = LayoutState()
    /**
     * Progress is clamped to 0..1 when drawn, so 1.3 shows as full.
     */
    val progress = PlaybackProgress()
  }

  // Converts dp to whole pixels for the given context.
  private fun dp(c: Context, n: Int): Int =
    (n * c.resources.displayMetrics.density).toInt()

  // Walks the ContextWrapper chain up to the hosting FragmentActivity.
  private fun Context.activity(): FragmentActivity? {
    // The takeIf guard stops the recursion when a wrapper returns itself as its base. Contexts
    // that are not wrappers end the walk with null.
    val c = this as? FragmentActivity ?: when (this) {
      is ContextWrapper -> baseContext.takeIf { it != this }?.activity()
      else -> null
    }
    return c
  }

  fun row(c: Context): Row {
    val root = LinearLayout(c).apply {
      // -1 is MATCH_PARENT width and -2 is WRAP_CONTENT height.
      layoutParams = RecyclerView.LayoutParams(-1, -2)
    }
    // A row cannot be built from a context that is not backed by a FragmentActivity, because the
    // theme is bound to that activity.
    val owner = c.activity()
      ?: throw IllegalArgumentException("Music rows require an activity")
    val state = SongState(c)
    val result = Row(root, state)
    // The tag lets code holding only the root view get back to its holder and state.
    root.tag = result
    root.addView(ComposeView(c).apply {
      // This keeps the composition while RecyclerView recycles the view, and disposes it only when
      // the view is detached or released from the pool.
      setViewCompositionStrategy(
        ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
      setContent {
        SharedActivityTheme(owner) {
          SongContent(c, state, false)
        }
      }
    }, LinearLayout.LayoutParams(-1, -2))
    return result
  }

  @Composable
  private fun SongContent(c: Context, result: SongState, nowPlaying: Boolean) {
    val name = result.name
    val detail = result.detail
    val duration = result.duration
    val layout = result.layout
    val progress = result.progress
    // Reading the labels here makes the row recompose when any of them changes.
    val name_texted = name.text.toString()
    val detail_texted = detail.text.toString()
    val duration_texted = duration.text.toString()
    MusicSongRow(
      name_texted,
      detail_texted,
      duration_texted,
      artwork = { SharedMusicRowArtwork(result.artwork) },
      background = {
        val state = layout
        val active = nowPlaying && state.currentSong != RecyclerView.NO_POSITION
        val radius = dp(c, 10)
        Box(
          modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 8.dp, vertical = 1.dp)
            .clip(RoundedCornerShape(radius.dp))
            .background(if (active) Color(ColorUtils.setAlphaComponent(
              MaterialColors.getColor(c, R.attr.colorOnSurface,
                android.graphics.Color.WHITE), 18)) else Color.Transparent)
        )
      },
      actions = {
        if (layout.currentSong != RecyclerView.NO_POSITION) {
          Spacer(Modifier.width(dp(c, 4).dp))
        }
      },
      title = {
        Text(
          name.text.toString(),
          maxLines = 1,
          fontWeight = if (layout.currentSong != RecyclerView.NO_POSITION)
            FontWeight.SemiBold else FontWeight.Normal,
        )
      },
      topContent = {
        val state = progress
        val amount = state.value.value.coerceIn(0f, 1f)
        LinearProgressIndicator(
          progress = {
            amount
          },
          modifier = Modifier
            .fillMaxWidth()
            .height(4.dp),
          color = Color(0xFF1E88E5),
          trackColor = Color(ColorUtils.setAlphaComponent(
            0xFF1E88E5.toInt(), 80)),
        )
      },
      selected = nowPlaying,
      highlighted = layout.currentSong,
      highlightColor = Color(ColorUtils.setAlphaComponent(
        MaterialColors.getColor(c, R.attr.colorPrimary, android.graphics.Color.WHITE), 36)),
    )
  }
}
