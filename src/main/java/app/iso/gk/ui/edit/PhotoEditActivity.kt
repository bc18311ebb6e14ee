/*
 * Holds the edited photo as a chain of files in a per-instance cache folder and lets tools replace
 * it. Tools enter through performPhotoTool, and fallible work runs in process, which disables
 * tools and shows progress. A file-changing step first flattens the editor's overlay views into a
 * new file via flatten, then writes its result and hands it to applyPhotoFile, which appends it to
 * history unless it matches the shown file. Undo and redo step through the editor's overlay
 * history before the file history. Saving returns the result to a merge caller, overwrites the
 * original, or publishes a copy.
 */
package app.iso.gk.ui.edit

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ScrollView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.Image
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.lifecycleScope
import app.iso.gk.R
import app.iso.gk.databinding.ActivityPhotoEditBinding
import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.ui.ThemedActivity
import app.iso.gk.ui.edit.photo.BrushDialog
import app.iso.gk.ui.edit.photo.EmojiDialog
import app.iso.gk.ui.edit.photo.PhotoMusicSheet
import app.iso.gk.ui.edit.photo.StickerDialog
import app.iso.gk.ui.edit.photo.TextDialog
import app.iso.gk.ui.showSharedChoiceDialog
import app.iso.gk.ui.showSharedDialog
import app.iso.gk.ui.viewer.ExternalDocumentMetadata
import app.iso.gk.utils.BrushListener
import app.iso.gk.utils.DuplicateScanCompletion
import app.iso.gk.utils.EditProgress
import app.iso.gk.utils.EditorBackgroundWork
import app.iso.gk.utils.EditorDestination
import app.iso.gk.utils.EditorExecution
import app.iso.gk.utils.EmojiListener
import app.iso.gk.utils.FileUtil
import app.iso.gk.utils.ObvoToStorage
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.utils.StickerListener
import app.iso.gk.utils.appendEditHistory
import app.iso.gk.utils.showProgress
import app.iso.gk.viewmodel.SaveVideoViewModel
import app.obvoto.shared.editor.PhotoColorFilter
import app.obvoto.shared.editor.PhotoColorPreset
import app.obvoto.shared.editor.PhotoCrop
import app.obvoto.shared.editor.PhotoCropDialog
import app.obvoto.shared.screens.MediaEditorHeader
import com.google.android.material.bottomsheet.BottomSheetBehavior
import ja.burhanrashid52.photoeditor.PhotoEditor
import ja.burhanrashid52.photoeditor.SaveSettings
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Edits a photo: filters, crop, rotate and flips change the photo file itself; text, stickers,
 * emoji and the brush are drawn over it by the photo editor view and flattened into the file
 * before the next change or the save. Fades, music, GIF, PiP and slideshows turn the photo into
 * a video in the other editors.
 */
class PhotoEditActivity : ThemedActivity(), TextDialog.TextListener, BrushListener, EmojiListener, StickerListener {

    /** A photo written for the crop dialog with a downscaled preview; ratio is width over height. */
    class CropSource(val file: File, val preview: Bitmap, val ratio: Float)

    internal val binding by lazy { ActivityPhotoEditBinding.inflate(layoutInflater) }
    /**
     * Set at the start of onCreate; process reports failures through it, so no tool may run before
     * onCreate.
     */
    internal lateinit var backgroundWork: EditorBackgroundWork
    internal val generatedVideoSave: SaveVideoViewModel by viewModels()
    private lateinit var photoEditor: PhotoEditor
    /**
     * Comes from the MediaKey extra, or is built from an ACTION_EDIT data URI. If it is still
     * null, the activity finishes.
     */
    private var photoRaw: MediaItemObj? = null
    /**
     * Set only from history[position] by applyPhotoFile and showHistory. flatten dereferences it
     * with !!, so it must not run before the first photo is applied; toolsEnabled starting false
     * prevents that.
     */
    private var currentFile: File? = null
    /** Photo files shown so far, oldest first; [position] is the one on screen. */
    private val history = mutableListOf<String>()
    /**
     * -1 means nothing is shown yet, so getOrNull gives null for the first applyPhotoFile.
     */
    private var position = -1
    /**
     * System.nanoTime keeps each instance in its own folder. The folder is created on first use
     * and deleted in onDestroy only when finishing.
     */
    private val historyDir by lazy { File(cacheDir, "photo_edits/${System.nanoTime()}").apply { mkdirs() } }
    private val saveLocation = EditorSaveLocation(this)
    /**
     * Gates both performPhotoTool and the header buttons. It is false until the first photo is
     * applied and while process runs.
     */
    private val toolsEnabled = mutableStateOf(false)
    private val canUndo = mutableStateOf(false)
    private val canRedo = mutableStateOf(false)
    private var musicSheet: PhotoMusicSheet? = null
    /**
     * When set, a saved photo or created video is returned to the caller with setResult instead of
     * being saved or opened in another editor.
     */
    private val mergeClipEditor by lazy { intent.getBooleanExtra("merge_clip_editor", false) }
    /**
     * The busy callback shows or hides the processing overlay. After an overwrite, the original
     * URI's library entry is refreshed.
     */
    private val overwriteController = EditorOverwriteController(
        this,
        { busy ->
            if (busy) binding.layoutProcessing.showProgress(EditProgress("Updating original…"))
            else binding.layoutProcessing.root.visibility = View.GONE
        },
        { (application as App).libraryViewModel.refreshMediaUris(listOf(photoRaw?.uri)) }
    )
    /**
     * A picked audio goes to the music sheet currently open; a cancelled pick gives null and does
     * nothing.
     */
    private val pickAudioLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        uri?.let { musicSheet?.setAudio(it) }
    }
    /**
     * A result flagged pip_result_video opens as a created video. Otherwise the returned image
     * becomes the next photo in history.
     */
    private val compositionLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val path = result.data?.getStringExtra("pip_result")
        // A cancelled result or one without a path is ignored.
        if (result.resultCode != RESULT_OK || path == null) return@registerForActivityResult
        lifecycleScope.launch {
            if (result.data?.getBooleanExtra("pip_result_video", false) == true) openCreatedVideo(File(path)) else applyPhotoFile(File(path))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // Gives background work read access to the overlay: its visibility, stage text, and
        // progress only while determinate.
        backgroundWork = EditorBackgroundWork(
            this,
            { binding.layoutProcessing.root.visibility == View.VISIBLE },
            { binding.layoutProcessing.txtStage.text.toString() },
            { binding.layoutProcessing.progressExport.takeUnless { it.isIndeterminate }?.progress }
        )
        backgroundWork.addButton(binding.layoutProcessing.root)
        BottomSheetBehavior.from(binding.bottomSheet.root).state = BottomSheetBehavior.STATE_HIDDEN
        photoEditor = PhotoEditor.Builder(this, binding.photoEditorView).setPinchTextScalable(true).build()
        setupHeader()
        binding.videoEditorTools.mountEditorTools(
            tools = photoEditorTools,
            vertical = binding.videoEditorTools.parent is ScrollView,
            toolbarEnabled = { toolsEnabled.value },
            onClick = ::performPhotoTool,
        )
        // From API 33 the typed getParcelableExtra is used; older versions fall back to the
        // deprecated untyped call.
        photoRaw = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra("MediaKey", MediaItemObj::class.java)
        } else {
            @Suppress("DEPRECATION") intent.getParcelableExtra("MediaKey")
        }
        // An ACTION_EDIT intent without the parcelable is edited from its data URI.
        if (photoRaw == null && intent.action == Intent.ACTION_EDIT) intent.data?.let { uri ->
            photoRaw = MediaItemObj(
                id = ExternalDocumentMetadata.stableId(uri.toString()),
                uri = uri,
                nameRaw = ExternalDocumentMetadata.safeName(null, uri.lastPathSegment),
                mediaType = 1
            )
        }
        // Without a URI there is nothing to edit. finish plus return stops onCreate before the
        // copy starts.
        val uri = photoRaw?.uri ?: run { finish(); return }
        binding.layoutProcessing.showProgress(EditProgress("Preparing photo…"))
        lifecycleScope.launch {
            try {
                // The original is copied into historyDir as "source" on the editor dispatcher. A
                // null stream makes requireNotNull throw, which lands in the catch below.
                val file = withContext(EditorExecution.dispatcher) {
                    File(historyDir, "source").also { out ->
                        requireNotNull(contentResolver.openInputStream(uri)).use { input -> out.outputStream().use(input::copyTo) }
                    }
                }
                applyPhotoFile(file)
                binding.layoutProcessing.root.visibility = View.GONE
                // 0 means no initial tool. Otherwise the tool runs as if tapped; applyPhotoFile
                // has already enabled tools by this point.
                intent.getIntExtra("initial_editor_tool", 0).takeIf { it != 0 }?.let(::performPhotoTool)
            } catch (error: Exception) {
                // Cancellation is rethrown so that leaving the screen is not reported as an
                // unreadable photo.
                if (error is CancellationException) throw error
                Toast.makeText(this@PhotoEditActivity, "Unable to open this photo", Toast.LENGTH_LONG).show()
                finish()
            }
        }
    }

    override fun onDestroy() {
        // History files are deleted only when the activity is really finishing, not when it is
        // recreated.
        if (isFinishing) {
            overwriteController.close()
            historyDir.deleteRecursively()
        }
        super.onDestroy()
    }

    private fun setupHeader() {
        val host = binding.layoutButtonsTop
        host.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        host.setContent {
            SharedAndroidTheme(host) {
                // Reading the state inside the composition makes the header recompose when tools
                // are enabled or disabled.
                val enabled = toolsEnabled.value
                MediaEditorHeader(
                    stringResource(R.string.close),
                    stringResource(R.string.editor_undo),
                    stringResource(R.string.editor_redo),
                    stringResource(if (mergeClipEditor) R.string.done else R.string.save),
                    painterResource(R.drawable.ic_close),
                    painterResource(R.drawable.ic_undo),
                    painterResource(R.drawable.ic_redo),
                    enabled && canUndo.value,
                    enabled && canRedo.value,
                    enabled,
                    ::finish,
                    ::undoEdit,
                    ::redoEdit,
                    ::savePhoto,
                )
            }
        }
    }

    internal fun performPhotoTool(tool: Int) {
        // Taps are dropped while a photo is loading or another step is in process.
        if (!toolsEnabled.value) return
        when (tool) {
            R.id.btnSlideshow -> pickForSlideshow(stopMotion = false)
            R.id.btnPhotoStopMotion -> pickForSlideshow(stopMotion = true)
            // The chosen row index maps straight into PhotoColorPreset.entries, in the same order
            // as the labels.
            R.id.btnPhotoFilters -> showSharedChoiceDialog(this, getString(R.string.filters), PhotoColorPreset.entries.map { it.label }) { index ->
                process("Applying filter…") { applyFilter(PhotoColorPreset.entries[index]) }
            }
            R.id.btnPhotoCrop -> openPhotoCrop()
            R.id.btnPhotoText -> TextDialog(this).show(supportFragmentManager, "photo_text")
            R.id.btnPhotoMusic -> process("Preparing photo…") {
                // The music sheet decodes currentFile each time it needs the picture, so overlays
                // are flattened into that file first.
                flatten()
                musicSheet = PhotoMusicSheet(
                    this,
                    { pickAudioLauncher.launch(arrayOf("audio/*")) },
                    { BitmapFactory.decodeFile(currentFile!!.path) },
                    { progress -> if (progress == null) binding.layoutProcessing.root.visibility = View.GONE else binding.layoutProcessing.showProgress(progress) },
                    { video -> openCreatedVideo(video) },
                ).also { it.show() }
            }
            R.id.btnPhotoFadeIn -> fade(both = false, fadeIn = true)
            R.id.btnPhotoFadeOut -> fade(both = false, fadeIn = false)
            R.id.btnPhotoFadeBoth -> fade(both = true, fadeIn = true)
            R.id.btnPhotoGif -> process("Preparing photo…") {
                startActivity(
                    Intent(this, MergeActivity::class.java)
                        .putStringArrayListExtra("MediaPathsKey", arrayListOf(photoCopy().path))
                        .putExtra("export_gif", true)
                        .putExtra("MediaNameKey", photoRaw?.nameRaw ?: "GIF")
                )
            }
            R.id.btnPhotoVideoPip -> openComposition(isVideo = true)
            R.id.btnPhotoPip -> openComposition(isVideo = false)
            R.id.btnPhotoRotate -> transform(Matrix().apply { postRotate(90f) })
            R.id.btnPhotoFlipH -> transform(Matrix().apply { postScale(-1f, 1f) })
            R.id.btnPhotoFlipV -> transform(Matrix().apply { postScale(1f, -1f) })
            R.id.btnPhotoSticker -> StickerDialog(this).show(supportFragmentManager, "photo_sticker")
            R.id.btnPhotoEmoji -> EmojiDialog(this).show(supportFragmentManager, "photo_emoji")
            R.id.btnPhotoBrush -> {
                // Drawing mode is switched on before the dialog, so strokes can be drawn while it
                // adjusts size, opacity and colour.
                photoEditor.setBrushDrawingMode(true)
                BrushDialog(this).show(supportFragmentManager, "photo_brush")
            }
            R.id.btnPhotoEraser -> photoEditor.brushEraser()
        }
    }

    /** Runs [block] with the tools disabled and the progress shown, reporting a failure. */
    private fun process(stage: String, block: suspend () -> Unit) {
        // The state is set synchronously, so a second tap before the coroutine starts is already
        // blocked.
        toolsEnabled.value = false
        binding.layoutProcessing.showProgress(EditProgress(stage))
        lifecycleScope.launch {
            try {
                block()
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                // Any non-cancellation failure is reported to background work and shown as a short
                // toast; the current photo and history stay as they were.
                backgroundWork.failure()
                Toast.makeText(this@PhotoEditActivity, "Could not edit this photo", Toast.LENGTH_SHORT).show()
            } finally {
                toolsEnabled.value = true
                // Tools are re-enabled whatever the outcome. The overlay stays up while a
                // generated video is still saving, so that save's progress remains visible.
                if (!generatedVideoSave.isSaving) binding.layoutProcessing.root.visibility = View.GONE
            }
        }
    }

    /**
     * Shows [file] as the photo being edited and records it for undo, unless it has the same
     * bytes as the photo shown now.
     */
    internal suspend fun applyPhotoFile(file: File) {
        // The file is decoded before history is touched. An undecodable file throws here and
        // leaves history and position unchanged.
        val bitmap = withContext(EditorExecution.dispatcher) { requireNotNull(BitmapFactory.decodeFile(file.path)) }
        val shown = history.getOrNull(position)
        // When the check finds the file matches the shown one, nothing is appended and position
        // stays where it was.
        if (!PhotoHistorySameCheck(shown, file).run()) {
            appendEditHistory(history, shown, file.path)
            position = history.lastIndex
        }
        // Taken from history rather than from file, so when nothing was appended the existing
        // entry stays current.
        currentFile = File(history[position])
        binding.photoEditorView.source.setImageBitmap(bitmap)
        refreshHistory()
        toolsEnabled.value = true
    }

    /** Draws the text, stickers, emoji and brush strokes into the photo file. */
    private suspend fun flatten(): File {
        // With no overlay views there is nothing to draw, and no new history entry is made.
        if (photoEditor.isCacheEmpty) return currentFile!!
        val shown = binding.photoEditorView.source
        val photo = (shown.drawable as BitmapDrawable).bitmap
        // The capture is the whole editor view: only the photo's region goes into the file, at the photo's size.
        val region = RectF(shown.drawable.bounds).also { shown.imageMatrix.mapRect(it); it.offset(shown.left + shown.paddingLeft + 0f, shown.top + shown.paddingTop + 0f) }
        val view = photoEditor.saveAsBitmap(SaveSettings.Builder().setClearViewsEnabled(true).setTransparencyEnabled(false).build())
        // Clipping to the captured bitmap keeps createBitmap inside its bounds when the photo's
        // region reaches past the editor view.
        val crop = Rect().also { region.round(it); it.intersect(0, 0, view.width, view.height) }
        // The region is scaled back to the photo's own pixel size, so the 1000×500 region above
        // becomes 2000×1000 again.
        val bitmap = Bitmap.createScaledBitmap(Bitmap.createBitmap(view, crop.left, crop.top, crop.width(), crop.height()), photo.width, photo.height, true)
        val file = File(historyDir, "render-${System.nanoTime()}.png")
        withContext(EditorExecution.dispatcher) { PhotoHistoryImageSave(file, bitmap).run() }
        // The overlays are cleared once saved; otherwise they would stay drawn over a photo that
        // already contains them.
        photoEditor.clearAllViews()
        // The rendered file goes through applyPhotoFile, so it becomes a new undo step.
        applyPhotoFile(file)
        return currentFile!!
    }

    /** A flattened copy of the photo that its receiver may keep or delete. */
    private suspend fun photoCopy(): File {
        // The result is decoded and written again rather than returning the history file, so the
        // receiver's deletion leaves history intact.
        val source = flatten()
        val bitmap = withContext(EditorExecution.dispatcher) { requireNotNull(BitmapFactory.decodeFile(source.path)) }
        return withContext(EditorExecution.dispatcher) { writePhotoFile(bitmap) }
    }

    private fun refreshHistory() {
        // Undo is also available when overlay views exist, because undoEdit removes those before
        // moving back through files.
        canUndo.value = position > 0 || !photoEditor.isCacheEmpty
        canRedo.value = position < history.lastIndex
    }

    private fun undoEdit() {
        // The editor's own overlay undo comes first; history moves back only when the editor has
        // nothing left to undo.
        if (photoEditor.undo()) return refreshHistory()
        if (position <= 0) return
        position--
        showHistory()
    }

    private fun redoEdit() {
        // Redo follows the same order: editor overlays first, then the next history file.
        if (photoEditor.redo()) return refreshHistory()
        if (position >= history.lastIndex) return
        position++
        showHistory()
    }

    /**
     * Only position moves; history keeps every file, so undo followed by a new edit is handled by
     * appendEditHistory.
     */
    private fun showHistory() {
        currentFile = File(history[position])
        lifecycleScope.launch {
            val bitmap = withContext(EditorExecution.dispatcher) { BitmapFactory.decodeFile(currentFile!!.path) }
            binding.photoEditorView.source.setImageBitmap(bitmap)
            refreshHistory()
        }
    }

    private suspend fun applyFilter(preset: PhotoColorPreset) {
        val source = flatten()
        val file = withContext(EditorExecution.dispatcher) {
            // The decoded bitmap is copied as mutable ARGB_8888 so setPixels can write back into
            // it.
            val bitmap = requireNotNull(BitmapFactory.decodeFile(source.path)).copy(Bitmap.Config.ARGB_8888, true)
            // One Int per pixel; a 4000×3000 photo needs 12,000,000 ints, about 48 MB.
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            PhotoColorFilter(preset).applyToImage(pixels, bitmap.width, bitmap.height)
            bitmap.setPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            File(historyDir, "filter-${System.nanoTime()}.png").also { PhotoHistoryImageSave(it, bitmap).run(); bitmap.recycle() }
        }
        applyPhotoFile(file)
    }

    private fun transform(matrix: Matrix) = process("Editing photo…") {
        val source = flatten()
        // transformAndApply receives a fresh copy, not the history file that source points to.
        val copy = File(historyDir, "turn-${System.nanoTime()}.png")
        withContext(EditorExecution.dispatcher) { source.copyTo(copy) }
        transformAndApply(copy, matrix)
    }

    /** Opens the crop dialog on the flattened photo; the cropped file becomes the photo. */
    internal fun openPhotoCrop() = process("Preparing crop…") {
        val flat = flatten()
        val working = Ref.ObjectRef<File?>()
        val source = withContext(EditorExecution.dispatcher) {
            val bitmap = requireNotNull(BitmapFactory.decodeFile(flat.path))
            // The full decode is recycled whether createCropSource succeeds or throws, once the
            // preview is made.
            try { createCropSource(working, bitmap) } finally { bitmap.recycle() }
        }
        showSharedDialog(this, this, "photo_crop") { close ->
            PhotoCropDialog(
                imageAspect = source.ratio,
                initial = PhotoCrop.Full,
                onDismiss = { close(); source.file.delete() },
                onApply = { crop ->
                    close()
                    process("Cropping photo…") {
                        // Filled by createCroppedFile with the file it writes. The catch then
                        // deletes a partly written crop before rethrowing into process.
                        val cropped = Ref.ObjectRef<File?>()
                        try {
                            applyPhotoFile(withContext(EditorExecution.dispatcher) { createCroppedFile(source, crop, cropped) })
                        } catch (error: Exception) {
                            cropped.element?.delete()
                            throw error
                        } finally {
                            // The crop source is deleted on every path once cropping finishes.
                            source.file.delete()
                        }
                    }
                },
            ) { modifier -> Image(source.preview.asImageBitmap(), null, modifier, contentScale = ContentScale.FillBounds) }
        }
    }

    private fun fade(both: Boolean, fadeIn: Boolean) = process("Creating photo video…") {
        // The fade video is made from a flattened copy. both=true is always paired with
        // fadeIn=true.
        PhotoFadeVideo(this, photoCopy(), 3.0, both, fadeIn).run()
    }

    private fun openComposition(isVideo: Boolean) = process("Preparing photo…") {
        // The photo copy is the base. A video overlay is requested with overlay mode off, and an
        // image overlay with it on.
        compositionLauncher.launch(
            Intent(this, PipCompositionActivity::class.java)
                .putExtra("pip_base", photoCopy().path)
                .putExtra("pip_base_video", false)
                .putExtra("pip_overlay_video", isVideo)
                .putExtra("pip_overlay_mode", !isVideo)
        )
    }

    private fun pickForSlideshow(stopMotion: Boolean) {
        val picker = EditorMediaPicker.create(1, true)
        picker.onPicked = { uris ->
            lifecycleScope.launch {
                // The flattened photo comes first, followed by the picked media in pick order.
                val photo = Uri.fromFile(photoCopy())
                startSlideshow(picker, stopMotion, listOf(photo) + uris)
            }
        }
        picker.show(supportFragmentManager, "photo_slideshow")
    }

    /** A video made from the photo goes back to the merge editor, or opens in the video editor. */
    internal fun openCreatedVideo(video: File) {
        // In merge mode the video path is returned to the caller and this editor closes; otherwise
        // the photo editor stays open behind the video editor.
        if (mergeClipEditor) {
            setResult(RESULT_OK, Intent().putExtra("merge_clip_result", video.path))
            finish()
            return
        }
        startActivity(
            Intent(this, VideoEditActivity::class.java)
                .putExtra("MediaKey", MediaItemObj(video.path.hashCode().toLong(), Uri.fromFile(video), video.name, folderPath = video.parent, mediaType = 3))
                .putExtra("created_photo_video", true)
                .putExtra("created_photo_video_path", video.path)
        )
    }

    private fun savePhoto() = process("Saving photo…") {
        // Overlays are flattened once here; the photoCopy call below flattens again, which returns
        // at once because the editor is then empty.
        val flat = flatten()
        if (mergeClipEditor) {
            setResult(RESULT_OK, Intent().putExtra("merge_clip_result", photoCopy().path))
            backgroundWork.whenVisible(::finish)
            return@process
        }
        // PNG is kept only when the resolver reports image/png. Any other type, an unknown type or
        // a missing URI saves as JPEG at quality 95.
        val png = contentResolver.getType(photoRaw?.uri ?: Uri.EMPTY) == "image/png"
        val output = withContext(EditorExecution.dispatcher) {
            val bitmap = requireNotNull(BitmapFactory.decodeFile(flat.path))
            File.createTempFile("photo-save-", if (png) ".png" else ".jpg", cacheDir).also { out ->
                try {
                    // check throws when compress fails; process catches it and reports the
                    // failure.
                    out.outputStream().use { check(bitmap.compress(if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 95, it)) }
                } finally {
                    bitmap.recycle()
                }
            }
        }
        // The first choice overwrites the original through the controller; the second publishes a
        // copy in its own process run.
        EditorSaveOptions.show(
            this,
            {
                val uri = photoRaw?.uri
                // Without an original URI there is nothing to overwrite, so the temporary file is
                // deleted.
                if (uri == null) output.delete() else overwriteController.request(uri, output)
            },
            { process("Saving photo…") { saveCopy(output, png) } },
            saveLocation
        )
    }

    private suspend fun saveCopy(output: File, png: Boolean) {
        try {
            // The folder chosen in the save dialog wins, then the folder from settings, then the
            // default edits folder, created if missing.
            val folder = saveLocation.path ?: SettingsSharedPrefs.getEditsSaveFolder(this)
                ?: ObvoToStorage.editsFolder().also { it.mkdirs() }.path
            // For a PNG the generated name's extension is replaced with .png.
            val name = FileUtil.getNextEditedPhotoFileName(photoRaw?.nameRaw ?: photoRaw?.name).let { if (png) it.substringBeforeLast('.') + ".png" else it }
            val uri = EditorDestination.publish(this, output, folder, if (png) "image/png" else "image/jpeg", name)
            backgroundWork.saved()
            (application as App).libraryViewModel.refreshMediaUris(listOf(uri))
            DuplicateScanCompletion.saved(this, uri, "Photo saved as a copy")
        } finally {
            // The temporary file is removed whether publishing succeeds or throws.
            output.delete()
        }
    }

    override fun onTextChanged(text: String, color: Int) {
        // Overlay additions feed the editor's own undo stack, so refreshHistory enables undo at
        // once.
        photoEditor.addText(text, color)
        refreshHistory()
    }

    override fun onStickerClicked(imgRes: Int) {
        photoEditor.addImage(BitmapFactory.decodeResource(resources, imgRes))
        refreshHistory()
    }

    override fun onEmojiClicked(emoji: String) {
        photoEditor.addEmoji(emoji)
        refreshHistory()
    }

    override fun onBrushSizeChanged(brushSize: Float) {
        // Brush settings apply to the strokes drawn next and do not change undo state.
        photoEditor.brushSize = brushSize
    }

    override fun onOpacityChanged(opacity: Int) {
        photoEditor.setOpacity(opacity)
    }

    override fun onColorChanged(color: Int) {
        photoEditor.brushColor = color
    }
}
