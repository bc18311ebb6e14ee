/*
 * Runs a GIF conversion through GifExportModel and mirrors its state on a progress screen, which
 * is the inflated LayoutProcessingBinding plus buttons and a preview added in code. onCreate
 * builds the views and the observer on model.state, then reads the intent extras and calls
 * model.start. While busy, Cancel asks the model to cancel. Once idle, Cancel reads Close, the ad
 * is closed, and the run is reported as saved with its uri or as a failure. Save opens
 * EditorSaveOptions and hands saveLocation.path to model.save, and the companion open builds the
 * MediaItemObj extra from a file path.
 */
package app.iso.gk.ui.edit

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.activity.viewModels
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import app.iso.gk.databinding.LayoutProcessingBinding
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.ThemedActivity
import app.iso.gk.ui.viewer.AdPlacement
import app.iso.gk.utils.EditorBackgroundWork
import java.io.File

/**
 * Converts a trimmed video into a GIF, shows a preview of the result and
 * lets the user save it.
 */
class GifExportActivity : ThemedActivity() {
    private lateinit var binding: LayoutProcessingBinding
    private lateinit var background: EditorBackgroundWork
    private val model: GifExportModel by viewModels()
    private val saveLocation = EditorSaveLocation(this)
    private var ad: EditorProgressAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LayoutProcessingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The lambdas read model state on each call, so the helper sees current values; before any
        // state exists busy is false and the message falls back to the default text.
        background = EditorBackgroundWork(
            this, { model.state.value?.busy == true },
            { model.state.value?.message ?: "Creating GIF…" },
            { model.state.value?.percent }
        )
        val root = binding.root as LinearLayout

        val save = MaterialButton(this).apply {
            text = "Save"
            visibility = View.GONE
            setOnClickListener {
                EditorSaveOptions.show(
                    this@GifExportActivity,
                    {},
                    { model.save(saveLocation.path) },
                    saveLocation,
                    false
                )
            }
        }
        // Index 0 places Save above every child of the inflated layout, and the preview follows at
        // index 1.
        root.addView(save, 0)

        val preview = ImageView(this).apply {
            visibility = View.GONE
            adjustViewBounds = true
            // Caps the preview at 45% of screen height, e.g. 900 px on a 2000 px tall display.
            maxHeight = (resources.displayMetrics.heightPixels * 0.45f).toInt()
        }
        root.addView(preview, 1)

        val cancel = MaterialButton(this).apply {
            text = "Cancel"
            setOnClickListener {
                // The same button cancels running work and, once idle, closes the activity.
                if (model.state.value?.busy == true) model.cancel() else finish()
            }
        }
        root.addView(cancel)
        background.addButton(root)
        ad = EditorProgressAd(this, root, AdPlacement.VIDEO_EDITOR)

        model.state.observe(background) { s ->
            binding.txtStage.text = s.message
            binding.txtPercent.text = s.percent.toString() + "%"
            binding.progressExport.progress = s.percent
            save.visibility = if (s.ready && !s.busy) View.VISIBLE else View.GONE
            if (s.ready && !s.busy) {
                preview.visibility = View.VISIBLE
                Glide.with(this).asGif().load(model.prepared).into(preview)
            } else {
                preview.visibility = View.GONE
            }
            if (!s.busy) {
                ad?.close(); ad = null
                cancel.text = "Close"
                when {
                    // A non-null uri returns RESULT_OK with that uri, and idle without ready
                    // reports failure; ready with no uri changes nothing here, leaving Save
                    // visible.
                    s.uri != null -> { background.saved(); setResult(RESULT_OK, Intent().setData(s.uri)) }
                    !s.ready -> background.failure()
                }
                for (i in 0 until root.childCount) {
                    val v = root.getChildAt(i)
                    // Hides any Button labelled exactly this once work is idle.
                    if (v is Button && v.text == "Continue in background") v.visibility = View.GONE
                }
            }
        }

        // Without the extra the activity finishes and model.start is never called.
        val item = intent.getParcelableExtra<MediaItemObj>("MediaKey") ?: run { finish(); return }
        // When the caller passes no trim bounds, start defaults to 0 ms and end to -1 ms.
        model.start(item, intent.getLongExtra("trim_start_ms", 0L), intent.getLongExtra("trim_end_ms", -1L))
    }

    override fun onDestroy() { ad?.close(); super.onDestroy() }

    companion object {
        fun open(context: Context, path: String, name: String? = null) {
            val file = File(path)
            // The item id is path.hashCode() widened to Long, so it can be negative and equal
            // paths give equal ids.
            context.startActivity(Intent(context, GifExportActivity::class.java).putExtra("MediaKey",
                MediaItemObj(path.hashCode().toLong(), Uri.fromFile(file), name ?: file.name, null, null, 0L, 3)))
        }
    }
}
