/*
 * Shows the device's music as a searchable list and opens tracks, or a picked audio file, in
 * MusicPlayerActivity. onCreate builds the views in code and restores the saved query. It then
 * either loads straight away or asks for the audio read permission, and a grant triggers the load.
 * Loading runs MusicCatalog.load off the main thread into all. Each query change or finished load
 * passes all and query to the search helper, whose result replaces visible and redraws the
 * adapter. Tapping a row hands visible to MusicQueue along with that row's index.
 */
package app.iso.gk.ui.viewer

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.SearchView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.R
import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.ThemedActivity
import app.iso.gk.utils.BackAwareSearchView
import app.iso.gk.utils.MediaSearchHelper
import app.iso.gk.utils.isGranted
import app.iso.gk.utils.installPersistentSearchBack
import com.google.android.material.appbar.MaterialToolbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

class MusicLibraryActivity : ThemedActivity() {

    private lateinit var list: RecyclerView
    private lateinit var status: TextView

    /**
     * all holds the whole loaded catalogue and visible holds the filtered subset the adapter
     * reads; both start empty, so filtering before a load shows zero tracks.
     */
    private var all: List<MediaItemObj> = emptyList()
    private var visible: List<MediaItemObj> = emptyList()
    private var query = ""

    /**
     * Created on first use and bound to this activity's lifecycleScope.
     */
    private val searchHelper by lazy { MediaSearchHelper.forMedia(lifecycleScope) }

    private val permission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            load()
            (application as App).libraryViewModel.refreshMediaItems(false)
        } else {
            status.text = "Allow music access or use Open audio file."
        }
    }

    private val open = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // Keep read access across restarts where the provider allows it; failures are ignored.
            runCatching { contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
            startActivity(Intent(this, MusicPlayerActivity::class.java)
                .setDataAndType(uri, "audio/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before the search view is built so setQuery below can put it back; a first launch
        // has no saved value and becomes an empty query.
        query = savedInstanceState?.getString("query").orEmpty()
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; isFocusableInTouchMode = true }
        root.addView(MaterialToolbar(this).apply {
            title = "Music"
            setNavigationIcon(R.drawable.ic_go_back)
            setNavigationOnClickListener { finish() }
        })
        root.addView(Button(this).apply { text = "Open audio file"; setOnClickListener { open.launch(arrayOf("audio/*")) } })

        val search = BackAwareSearchView(this).apply {
            isIconified = false
            queryHint = "Search music"
        }
        root.addView(search)

        status = TextView(this)
        root.addView(status)

        list = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(this@MusicLibraryActivity)
            // Qualified because inside apply a bare adapter would mean the RecyclerView's own
            // property; the adapter field is set at construction, so it already exists here.
            adapter = this@MusicLibraryActivity.adapter
            itemAnimator = null
        }
        // Width -1 is match parent, and height 0 with weight 1 makes the list take whatever height
        // the toolbar, button, search and status leave.
        root.addView(list, LinearLayout.LayoutParams(-1, 0, 1f))

        setContentView(root)
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val b = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Pads by the system bar insets and passes them on unconsumed.
            v.setPadding(b.left, b.top, b.right, b.bottom); insets
        }

        search.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(q: String?) = false
            override fun onQueryTextChange(q: String?): Boolean {
                query = q.orEmpty()
                filter()
                return true
            }
        })
        // The listener is set first so the restored text flows through query and filter.
        search.setQuery(query, false)

        // Focus moves to the root and the keyboard stays hidden, so the restored search does not
        // raise it on entry.
        search.clearFocus()
        installPersistentSearchBack(this, onBackPressedDispatcher, search)
        root.requestFocus()
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        // Android 13 and later gate audio reads on READ_MEDIA_AUDIO; older versions use
        // READ_EXTERNAL_STORAGE.
        val permissionName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_AUDIO else Manifest.permission.READ_EXTERNAL_STORAGE
        if (isGranted(permissionName, this)) load() else permission.launch(permissionName)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("query", query)
        super.onSaveInstanceState(outState)
    }

    private fun load() = lifecycleScope.launch {
        status.text = "Loading music…"
        try {
            all = withContext(Dispatchers.IO) { MusicCatalog.load(this@MusicLibraryActivity) }
            filter()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            status.text = "Could not load music. Check audio access, or open a file."
        }
    }

    private fun filter() = searchHelper.search(all, query) { filtered ->
        visible = filtered; adapter.notifyDataSetChanged(); status.text = "${filtered.size} tracks"
    }

    private class Row(val title: TextView) : RecyclerView.ViewHolder(title)

    private val adapter = object : RecyclerView.Adapter<Row>() {
        override fun getItemCount() = visible.size
        override fun onCreateViewHolder(parent: ViewGroup, type: Int) = Row(TextView(parent.context).apply {
            textSize = 17f; setPadding(dp(16), dp(16), dp(16), dp(16)); isClickable = true; isFocusable = true
        })
        override fun onBindViewHolder(holder: Row, index: Int) {
            val item = visible[index]
            holder.title.text = "♫  ${item.nameRaw}\n${item.folderName.orEmpty()}"
            // The queue gets the currently filtered list, so queueIndex matches it: with three
            // tracks shown after a search, tapping the second passes index 1 into that list of
            // three.
            holder.title.setOnClickListener { MusicQueue.items = visible; startActivity(Intent(this@MusicLibraryActivity, MusicPlayerActivity::class.java).putExtra("queueIndex", index).putExtra("MediaKey", item)) }
        }
    }

    /**
     * Converts density-independent units to pixels, truncating: at density 2.625, 16 gives 42.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
