package app.iso.gk.ui.viewer

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import app.iso.gk.R
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.ui.offcanvas.GroupedMenuUi
import app.iso.gk.utils.setThumbnail
import app.obvoto.shared.screens.StarredSplitSide
import app.obvoto.shared.screens.StarredSplitsContent
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Bottom sheet listing the starred splits. Opening an entry launches that split;
 * removing one drops it from the saved list. The star button that opened the sheet
 * stays tinted while the sheet is showing.
 */
object StarredSplitsSheet {

    /** [VideoPlayerActivity] extras for launching one saved split view. */
    const val RIGHT = "starredSplit.right"
    const val FRACTION = "starredSplit.fraction"
    const val STACKED = "starredSplit.stacked"

    /**
     * Opens the sheet from the media viewer's star button. A non-null [saveCurrent]
     * is offered in the menu as an action that dismisses the sheet and runs it.
     */
    fun show(activity: FragmentActivity, star: ImageView? = null, saveCurrent: (() -> Unit)? = null) {
        showMenu(activity, saveCurrent) {
            // Capture the tint before replacing it so the restore puts back whatever was there,
            // not a fixed color.
            val previousTint = star?.imageTintList
            star?.imageTintList = starTint(activity)
            val restore = { star?.imageTintList = previousTint }
            restore
        }
    }

    /**
     * Opens the same sheet from a [SharedViewerActionButton], without the save action.
     */
    fun showFromAction(activity: FragmentActivity, star: SharedViewerActionButton) {
        showMenu(activity, saveCurrent = null) {
            val previousTint = star.imageTintList
            star.imageTintList = starTint(activity)
            val restore = { star.imageTintList = previousTint }
            restore
        }
    }

    private fun starTint(activity: FragmentActivity) =
        ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.status_starred))

    private fun showMenu(
        activity: FragmentActivity,
        saveCurrent: (() -> Unit)?,
        highlight: () -> () -> Unit
    ) {
        // Highlight is applied before the dialog exists; the returned closure is the only way to
        // undo it.
        val restoreHighlight = highlight()

        val dialog = BottomSheetDialog(activity)
        // Every way out of the sheet (header close, opening a split, saving, swiping down) ends
        // here, so the tint is restored exactly once per show.
        dialog.setOnDismissListener { restoreHighlight() }

        val menu = GroupedMenuUi(activity)
        menu.header("Starred items") { dialog.dismiss() }

        // The list re-renders from this state; removing an entry reloads it from storage.
        val entries = mutableStateOf(SplitViewBookmarks.load(activity))
        val content = ComposeView(activity).apply {
            // The composition is dropped once the sheet's view leaves the window, so a dismissed
            // sheet holds no live state.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContent {
                SharedAndroidTheme(this) {
                    val current = entries.value
                    StarredSplitsContent(
                        entries = current,
                        names = remember { { it.left.name to it.right.name } },
                        onOpen = remember(activity, dialog) { { e -> openSplit(activity, dialog, e) } },
                        onRemove = remember(activity, entries) {
                            { e ->
                                SplitViewBookmarks.remove(activity, e)
                                // Reloading from storage rather than filtering the old list keeps
                                // the rows matching what was actually saved.
                                entries.value = SplitViewBookmarks.load(activity)
                            }
                        },
                        thumbnail = { entry, side, md -> SplitThumbnail(if (side == StarredSplitSide.Left) entry.left else entry.right, md) },
                        removeIcon = { Icon(RowIcons.Outlined.trash, null, tint = RowIconTint) },
                        onSave = saveCurrent?.let {
                            // The sheet closes before the save runs.
                            remember(dialog, saveCurrent) { { dialog.dismiss(); saveCurrent() } }
                        }
                    )
                }
            }
        }
        menu.column.addView(content, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        dialog.setContentView(menu.scroll)
        dialog.show()
    }

    /**
     * Opens one saved split in the host pane when the activity can show it there,
     * otherwise in [VideoPlayerActivity] with the left file as the item and the rest
     * as extras.
     */
    private fun openSplit(
        activity: FragmentActivity,
        dialog: BottomSheetDialog,
        entry: SplitViewBookmarks.Entry
    ) {
        // Both files must still be readable before the split is opened.
        val allPresent = listOf(entry.left, entry.right).all { item ->
            runCatching {
                // A missing uri, a null descriptor or any exception from the resolver all count as
                // unavailable; use closes the descriptor right away.
                item.uri?.let {
                    activity.contentResolver.openAssetFileDescriptor(it, "r")?.use { true } != null
                } ?: false
            }.getOrDefault(false)
        }
        // The sheet stays open so the entry can still be removed.
        if (!allPresent) {
            Toast.makeText(activity, "One of these starred media files is no longer available", Toast.LENGTH_LONG).show()
            return
        }

        // Dismissed before either launch path, so the sheet never stays over the opened split.
        dialog.dismiss()
        val splitIntent = Intent(activity, VideoPlayerActivity::class.java)
            .setAction(Intent.ACTION_VIEW)
            .setDataAndType(entry.left.uri, if (entry.left.isVideo) "video/*" else "image/*")
            .putExtra("MediaKey", entry.left)
            .putExtra(RIGHT, entry.right)
            .putExtra(FRACTION, entry.fraction)
            .putExtra(STACKED, entry.stacked)
            .putExtra("viewer.openBrowser", true)

        // A host that accepts the entry takes precedence; if the activity is not a host, or the
        // host returns false, the player activity is started instead.
        val host = activity as? ViewerPaneHost
        if (host?.openStarredSplit(entry) == true) return
        activity.startActivity(splitIntent)
    }

    /**
     * One side's thumbnail, loaded through [setThumbnail] into an [ImageView];
     * the Glide request is cleared when the view is released.
     */
    @Composable
    fun SplitThumbnail(item: MediaItemObj, modifier: Modifier) {
        // Keyed on uri and modification time, so a changed file gets a fresh view and a reloaded
        // thumbnail.
        key(item.uri, item.dateModified) {
            val factory = remember(item) {
                { ctx: Context ->
                    ImageView(ctx).apply {
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        // Pure adornment next to the filenames the row already
                        // speaks -- keep it out of TalkBack's focus walk
                        importantForAccessibility =
                            ImageView.IMPORTANT_FOR_ACCESSIBILITY_NO
                        // 64dp in pixels, e.g. density 2.75 gives 176 px.
                        item.uri?.let { setThumbnail(it, false, (64 * resources.displayMetrics.density).toInt(), item.dateModified) }
                    }
                }
            }
            // Clearing the request on release stops a pending load from landing in a view that is
            // no longer shown.
            val onRelease = remember { { view: ImageView -> Glide.with(view.context.applicationContext).clear(view) } }
            AndroidView(
                factory = factory,
                modifier = modifier,
                onRelease = onRelease
            )
        }
    }
}

/** Icons of the starred-splits rows. */
private object RowIcons {
    object Outlined {
        val trash: ImageVector get() = Icons.Outlined.Delete
    }
}

/** Tint of the row icons: the theme's secondary ink. */
private val RowIconTint: Color
    @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant
