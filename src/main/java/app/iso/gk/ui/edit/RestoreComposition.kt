/*
 * Rebuilds the picture-in-picture composition when the activity opens, from a saved state bundle
 * if it holds one, otherwise from intent extras. With "pip_inputs", each JSON item is copied out
 * of content URIs if needed, re-encoded into a cached MP4 when it is a trimmed video, and added
 * into a free slot. Without that extra, a single "pip_base" item is added. The committed snapshot
 * and the saved undo and redo stacks are then restored before redrawing. Failures other than
 * cancellation end up in the status text.
 */
package app.iso.gk.ui.edit

import android.os.Bundle
import app.iso.gk.utils.EditCommandExport
import app.iso.gk.utils.TrimBounds
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

internal suspend fun PipCompositionActivity.restoreComposition(state: Bundle?) = try {
    if (state != null && state.containsKey("composition")) restore(state.getString("composition")!!)
    else {
        val items = intent.getStringExtra("pip_inputs")?.let(::JSONArray)
        if (items != null) {
            setProcessing(true); updateToolSelection(); status.text = "Preparing PiP media…"
            // Checked before any item is copied, so six items fail without touching storage.
            require(items.length() <= 5) { "Choose up to five media items for a composition" }
            repeat(items.length()) { idx ->
                val item = items.getJSONObject(idx)
                val raw = item.getString("path"); val video = item.getBoolean("video")
                // Copies go into owned so the activity holds their paths.
                val source = if (raw.startsWith("content:")) withContext(Dispatchers.IO) { copyContent(raw, this@restoreComposition, video) }.also(owned::add) else raw
                // Defaults 0 and -1 mean untrimmed, so such items skip the trim branch.
                val start = item.optLong("start", 0L); val end = item.optLong("end", -1L)
                // Trimmed video inputs are re-encoded into a cache file before being placed.
                val prepared = if (video && (start > 0L || end > 0L)) withContext(Dispatchers.IO) { readSourceDuration(this@restoreComposition, source) }.let { duration ->
                    TrimBounds.restore(start, end, duration)?.let { bounds ->
                        File.createTempFile("pip-trim-", ".mp4", cacheDir).path.also(owned::add).also { out ->
                            val ok = EditCommandExport.run("-ss ${bounds.startMs / 1000.0} -i ${TextCompositionExport.q(source)} -t ${(bounds.endMs - bounds.startMs) / 1000.0} -map 0:v:0 -map 0:a? -c:v libx264 -preset veryfast -crf 12 -c:a aac -y ${TextCompositionExport.q(out)}", bounds.endMs - bounds.startMs) {}
                            // The -ss and -t values are in seconds, so bounds of 2000..5000 ms
                            // give -ss 2.0 and -t 3.0.
                            if (!ok) error("Could not prepare trimmed clip")
                        }
                    } ?: error("Invalid trim")
                } else source
                // A null from freeGroup means no slot is left, which aborts the whole restore.
                add(prepared, video, freeGroup() ?: error("All five slots are occupied"))
            }
            grid.arrangeInitial(); setProcessing(false); status.text = "Pinch to zoom · Drag to frame · Drag pane borders to resize."
        } else add(intent.getStringExtra("pip_base") ?: error("Missing media"), intent.getBooleanExtra("pip_base_video", false), -1)
    }
    // Runs on both paths, and a null state leaves undo and redo empty.
    committed = snapshot(); undo.addAll(state?.getStringArrayList("undo").orEmpty()); redo.addAll(state?.getStringArrayList("redo").orEmpty()); refreshHeader(); place()
} catch (error: Exception) {
    // Rethrown so that coroutine cancellation is not reported as a media error.
    if (error is CancellationException) throw error
    setProcessing(false); updateToolSelection(); status.text = "Unable to open media: ${error.message}"
}
