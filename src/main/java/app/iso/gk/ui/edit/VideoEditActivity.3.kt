/*
 * Builds the editor's top bar as Compose content inside the layoutTop view, taking a landscape
 * flag from the configuration and a Done or Save label from the launching intent. On save, a
 * library media id routes to an export call; otherwise the edited path is saved, or the trim
 * button is clicked when no edited path exists yet.
 */
package app.iso.gk.ui.edit

import android.content.res.Configuration
import androidx.compose.ui.platform.ViewCompositionStrategy
import app.iso.gk.ui.ThemedActivity

/**
 * Out of the build: a second header for VideoEditActivity. It renders GalleryVaultTheme and
 * VideoEditorHeader, which exist nowhere, and saves through libraryMediaId and
 * EditVideoViewModel.exportEditedVideo, which neither class has. VideoEditActivity.kt builds the
 * MediaEditorHeader of setupEditorHeader(host, saveLabel, landscape) instead.
 */
class VideoEditActivity : ThemedActivity() {

    private fun setupEditorHeader() {
        val host = binding.layoutTop
        val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        // Done shows only when merge_clip_editor is true; an absent extra defaults to false,
        // giving Save.
        val saveLabel = if (intent.getBooleanExtra("merge_clip_editor", false)) {
            app.iso.gk.R.string.done
        } else {
            app.iso.gk.R.string.save
        }
        // Disposes the composition when the view tree's lifecycle is destroyed, not on window
        // detach.
        host.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        host.setContent {
            GalleryVaultTheme {
                VideoEditorHeader(
                    saveLabel = saveLabel,
                    landscape = landscape,
                    toolsEnabled = toolsEnabled.value,
                    onBack = ::finish,
                    onSave = {
                            libraryMediaId?.let { mediaId ->
                                editVideoViewModel.exportEditedVideo(mediaId, videoRaw?.nameRaw ?: videoRaw?.name)
                                // Leaves the onSave lambda so an export skips the path-based save
                                // below.
                                return@VideoEditorHeader
                            }
                            val path = editVideoViewModel.videoEditedPath.value
                            if (path == null) binding.layoutBottom.btnTrimVideo.performClick()
                            else {
                                // Prefers nameRaw and falls back to name; both may be null.
                                val name = videoRaw?.nameRaw ?: videoRaw?.name
                                saveVideoViewModel.saveVideo(path, name)
                            }
                    }
                )
            }
        }
    }
}
