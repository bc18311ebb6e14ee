/*
 * Supplies the device sync screen's reusable pieces as lambdas created once with the object: a
 * platform sync icon, an empty slot, a row icon for each content category, and the section tabs
 * View. The two AndroidView pieces set everything in their factory and pass no update block.
 * Values read there, such as the icon tint and the tab labels, selection and callback, are fixed
 * when the View is created and are not applied again on recomposition. The category icon maps its
 * key to one of ten drawables, and error() throws IllegalStateException for any other key.
 */
package app.iso.gk.ui.offcanvas

import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.iso.gk.R
import app.iso.gk.ui.custom.SectionTabs
import com.google.android.material.color.MaterialColors

/**
 * Stable cached singletons for [DeviceSyncFragment].
 */
internal object DeviceSyncFragmentSingletons {
    val syncIcon: @Composable () -> Unit = {
        AndroidView(
            factory = { context ->
                ImageView(context).apply {
                    // This is the framework's own drawable, not an app resource.
                    setImageResource(android.R.drawable.ic_popup_sync)
                    // The tint is resolved once, at creation, from textColorSecondary in the
                    // ImageView's context theme.
                    imageTintList = ColorStateList.valueOf(
                        MaterialColors.getColor(this, android.R.attr.textColorSecondary)
                    )
                    // Decorative only; hidden from accessibility services.
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                }
            },
            modifier = Modifier.size(24.dp)
        )
    }

    /**
     * A no-op composable for slots that must be filled but draw nothing.
     */
    val emptyContent: @Composable () -> Unit = {}

    /**
     * The per-row leading icon for a sync content category, drawn with the
     * given tint. An unknown category key is a programmer error.
     */
    val categoryIcon: @Composable (String, Color) -> Unit = { key, tint ->
        val resId = when (key) {
            "favorites" -> R.drawable.ic_favorites
            "albums" -> R.drawable.ic_albums
            "profiles" -> R.drawable.ic_profile
            "pinned" -> R.drawable.ic_pin
            "recorder" -> R.drawable.ic_microphone
            "files" -> R.drawable.ic_system_file_picker
            "music" -> R.drawable.ic_music_solid
            "notes" -> R.drawable.ic_notes
            "todos" -> R.drawable.ic_check
            "quickshare" -> R.drawable.ic_share
            else -> error("Unknown sync content category: $key")
        }
        Icon(
            painter = painterResource(resId),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = tint
        )
    }

    /**
     * The shared [SectionTabs] View, hosted via `AndroidView`.
     */
    val sectionTabs: @Composable (List<String>, String, (String) -> Unit) -> Unit =
        { labels, selected, onSelect ->
            AndroidView(
                factory = { context -> SectionTabs.create(context, labels, selected, onSelect) },
                modifier = Modifier.fillMaxWidth()
            )
        }
}
