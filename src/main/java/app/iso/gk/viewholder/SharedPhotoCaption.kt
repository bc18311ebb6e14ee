/*
 * Replaces a photo card's caption container with a Compose column that shows the title and an
 * optional duration. The title and duration are snapshot state, so setting either recomposes the
 * captions. Styles come from the card's own name and duration TextViews, and both captions share
 * one translucent background colour.
 */
package app.iso.gk.viewholder

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.colorResource
import app.iso.gk.R
import app.iso.gk.databinding.CardPhotoBinding
import app.obvoto.shared.controls.MediaCaption

/**
 * Shared caption ([MediaCaption]) embedded in each photo card's `songDetails`
 * container. The container's views are replaced by a [ComposeView] showing the
 * title and, when set, the duration, styled from the card's own TextViews.
 */
class SharedPhotoCaption(binding: CardPhotoBinding) {
    /**
     * Still referenced after removeAllViews, but only as style sources for captionStyle.
     */
    private val nameStyle = binding.songName
    private val durationStyle = binding.songDuration

    /**
     * A null duration hides the second caption; an empty string still shows one.
     */
    var title: String by mutableStateOf("")
    var duration: String? by mutableStateOf(null)

    init {
        // Leaves the ComposeView as the container's only child, so it is appended without an
        // index.
        binding.songDetails.removeAllViews()
        binding.songDetails.addView(ComposeView(binding.root.context).apply {
            id = View.generateViewId()
            // Releases the composition on window detach or when a pooling container such as a
            // RecyclerView releases the view.
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool
            )
            setContent {
                // Title first, duration below it only when present.
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    MediaCaption(
                        text = title,
                        style = captionStyle(nameStyle),
                        background = colorResource(R.color.toolbarTranslucent),
                    )
                    // Shown only for a non-null duration.
                    duration?.let {
                        MediaCaption(
                            text = it,
                            style = captionStyle(durationStyle),
                            background = colorResource(R.color.toolbarTranslucent),
                        )
                    }
                }
            }
        }, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ))
    }
}
