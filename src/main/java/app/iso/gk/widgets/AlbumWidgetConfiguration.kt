/*
 * Configuration screen for an AlbumsWidget instance. It checks the incoming widget id, builds a
 * header row, a status line and a three-column album grid in code, and lets the user toggle albums
 * in a GallerySelection. The selection starts from saved instance state or from the set
 * AlbumWidgetSelection has stored for this widget, and it is written to the bundle when the
 * activity is recreated. Album rows come from the albums LiveData in LibraryViewModel, which is
 * refreshed whenever media items load. OK stores the chosen keys, renders the "Albums" widgets off
 * the main thread, then returns RESULT_OK with the widget id.
 */
package app.iso.gk.widgets

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.adapter.AlbumAdapter
import app.iso.gk.utils.GallerySelection
import app.iso.gk.utils.MediaSortUtil
import app.iso.gk.viewmodel.LibraryViewModel
import dagger.hilt.android.AndroidEntryPoint
import app.iso.gk.ui.ThemedActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@AndroidEntryPoint(ThemedActivity::class)
class AlbumWidgetConfiguration : Hilt_AlbumWidgetConfiguration() {
    private val library: LibraryViewModel by viewModels()
    private val selection = GallerySelection()
    private var widgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    override fun onCreate(state: android.os.Bundle?) {
        super.onCreate(state)
        // Cancelled is the default result, so Back, the Cancel button or the early exit below all
        // tell the host that the widget was not configured.
        setResult(RESULT_CANCELED)
        widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        // Only an id that belongs to a placed AlbumsWidget is accepted; any other id closes the
        // screen at once.
        if (
            widgetId == AppWidgetManager.INVALID_APPWIDGET_ID ||
                AppWidgetManager.getInstance(this).getAppWidgetIds(ComponentName(this, AlbumsWidget::class.java)).none { it == widgetId }
        ) {
            finish()
            return
        }

        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(16, 32, 16, 16) }
        root.addView(LinearLayout(this).apply {
            addView(Button(this@AlbumWidgetConfiguration).apply { text = "Cancel"; setOnClickListener { finish() } })
            addView(TextView(this@AlbumWidgetConfiguration).apply { text = "Select albums"; textSize = 22f; gravity = Gravity.CENTER_VERTICAL }, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f))
            addView(Button(this@AlbumWidgetConfiguration).apply { text = "OK" })
        })
        val status = TextView(this).apply { text = "Loading albums…"; setPadding(8, 16, 8, 16) }
        root.addView(status)
        val adapter = AlbumAdapter(this).apply {
            selection = this@AlbumWidgetConfiguration.selection
            alwaysShowSelection = true
        }
        root.addView(RecyclerView(this).apply {
            layoutManager = GridLayoutManager(this@AlbumWidgetConfiguration, 3)
            this.adapter = adapter
        }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        setContentView(root)

        selection.setRangeMode(false)
        // The saved bundle takes priority over stored preferences, so choices still in progress
        // survive recreation.
        selection.replace(state?.getStringArrayList("selected") ?: AlbumWidgetSelection.get(this, widgetId))
        selection.onChanged = {
            adapter.refreshSelectionControls()
            status.text = "${selection.size()} selected"
        }
        // Toggles keys from MediaSortUtil.getAlbumKey, and these keys, not album names, are what
        // gets saved.
        adapter.onAlbumClick = { album, _ -> selection.toggle(MediaSortUtil.getAlbumKey(album)) }

        // Hides albums that have no folder path or no photos and videos, then sorts by lowercased
        // name, so "beach" comes before "Zoo".
        library.albums.observe(this) { albums ->
            val rows = albums
                .filter { it.folderPath != null && (it.photoCount > 0 || it.videoCount > 0) }
                .sortedBy { it.name.lowercase() }
            adapter.submitList(rows)
            status.text = if (rows.isEmpty()) "No albums available. Grant photo and video access in obvoTo, then try again." else "${selection.size()} selected · Choose albums for this widget"
        }
        // Albums are loaded once directly and again from each non-null media list that arrives.
        library.mediaItems.observe(this) { media -> if (media != null) library.loadAlbums(media) }
        library.loadAlbums()
        library.loadMediaItems()
        // The third child of the header row is the OK button
        (root.getChildAt(0) as LinearLayout).getChildAt(2).setOnClickListener {
            // The set is stored before the render starts, and the OK result is set only after the
            // render finishes.
            AlbumWidgetSelection.save(this, widgetId, selection.keys.toSet())
            lifecycleScope.launch {
                withContext(Dispatchers.IO) { WidgetUpdates.render(applicationContext, "Albums") }
                setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
                finish()
            }
        }
    }

    override fun onSaveInstanceState(out: android.os.Bundle) {
        // Copied into an ArrayList because the bundle method takes that type.
        out.putStringArrayList("selected", ArrayList(selection.keys))
        super.onSaveInstanceState(out)
    }
}
