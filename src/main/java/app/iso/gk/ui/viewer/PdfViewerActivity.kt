/*
 * Displays one document either as rendered PDF pages or as a preview, and rendersPdf picks the
 * path. For PDFs, onCreate queues a DocumentRenderTask on a single-thread executor. render runs on
 * that thread, reads the renderer and cached copy, and posts the bitmap, page count and index to
 * Compose state on the UI thread. Page turns go through showPage, which queues another render on
 * the same worker, so renders never overlap. Otherwise a lifecycle-bound coroutine reads the item
 * on IO and picks an archive, local or external preview. onDestroy sets closed first, so late
 * results are dropped and their bitmaps recycled.
 */
package app.iso.gk.ui.viewer

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.IntentCompat
import androidx.lifecycle.lifecycleScope
import app.iso.gk.R
import app.iso.gk.model.MEDIA_KEY
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.SharedActivityTheme
import app.iso.gk.ui.ThemedActivity
import app.iso.gk.ui.offcanvas.ZipExtractionSheet
import app.obvoto.shared.screens.DocumentNavigationAction
import app.obvoto.shared.screens.DocumentNavigationRail
import app.obvoto.shared.screens.DocumentPageLayout
import app.obvoto.shared.screens.DocumentPreviewBody
import app.obvoto.shared.screens.DocumentPreviewState
import app.obvoto.shared.screens.DocumentViewerLayout
import app.obvoto.shared.screens.DocumentViewerStatus
import dagger.hilt.android.AndroidEntryPoint
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows a PDF page by page. The file is copied to the cache and rendered by the isolated document
 * service on a worker thread; the rails turn the pages. Subclasses that do not render PDFs show a
 * text, Word or spreadsheet preview instead, or offer a ZIP for extraction.
 */
@AndroidEntryPoint(ThemedActivity::class)
open class PdfViewerActivity : Hilt_PdfViewerActivity() {
    /**
     * When false, onCreate loads a preview instead of queuing a render, and the content slot shows
     * Preview rather than PdfPage.
     */
    open val rendersPdf = true

    /** The shown file; read from the intent data when the launcher passed no item. */
    @Volatile internal var document: MediaItemObj? = null
    /** The cached copy the renderer reads. */
    @Volatile internal var cached: File? = null
    /**
     * render returns without output while this or cached is null; onDestroy closes it and clears
     * it.
     */
    @Volatile internal var renderer: IsolatedDocumentSession? = null
    /**
     * Set by onDestroy. It is checked before rendering on the worker and before results or errors
     * are posted on the UI thread, so nothing lands after teardown.
     */
    @Volatile internal var closed = false

    private val header by lazy { DocumentMediaHeader(this) }
    /**
     * A single thread, so renders queued by onCreate and by showPage run strictly in order and
     * never touch the session at the same time.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * The bitmap on screen. render recycles the previous one when it installs a new one.
     */
    private var pageBitmap by mutableStateOf<Bitmap?>(null)
    private var pageIndex by mutableIntStateOf(0)
    private var pageCount by mutableIntStateOf(0)
    private var status by mutableStateOf<String?>(null)
    private var preview by mutableStateOf<DocumentPreviewState>(DocumentPreviewState.Loading)
    /**
     * Set once in onCreate and reused by every page turn in showPage.
     */
    private var renderWidth = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // May be null. readDocument then builds the item from the resolver instead.
        document = IntentCompat.getParcelableExtra(intent, MEDIA_KEY, MediaItemObj::class.java)
        // Restores the page after recreation, so the first render starts at this index.
        pageIndex = savedInstanceState?.getInt(STATE_PAGE) ?: 0
        header.bind(document)
        setContent {
            SharedActivityTheme(this) {
                DocumentViewerLayout(
                    modifier = Modifier.background(Color.Black),
                    header = { header.Content() },
                    content = { if (rendersPdf) PdfPage() else Preview() },
                    status = {
                        DocumentViewerStatus(status, colorResource(R.color.bg_media_toolbar), TextStyle(color = Color.White, fontSize = 13.sp))
                    },
                )
            }
        }
        // Pages are rendered at the screen width, capped to what the renderer accepts.
        renderWidth = resources.displayMetrics.widthPixels.coerceIn(1, 2048)
        // A 1440-pixel display renders at 1440, and a 2560-pixel one is capped at 2048.
        if (rendersPdf) {
            worker.execute(DocumentRenderTask(this, renderWidth))
        } else lifecycleScope.launch {
            try {
                // Reads the item off the main thread. document and the header change only after
                // the read succeeds.
                val item = withContext(Dispatchers.IO) { DocumentReadBlock(this@PdfViewerActivity).run() }
                document = item
                header.bind(item)
                // Archives are checked first, so a ZIP always gets the extraction offer and never
                // reaches the local reader.
                preview = when {
                    isArchive(item) -> DocumentPreviewState.Archive
                    LocalDocumentReader.supports(item) -> withContext(Dispatchers.IO) { DocumentPreviewLoader(this@PdfViewerActivity, item).run() }
                    else -> DocumentPreviewState.External("There is no preview for this file type.")
                }
            } catch (cause: CancellationException) {
                // Rethrown so that cancellation when the lifecycle ends is not reported as an
                // error.
                throw cause
            } catch (cause: Exception) {
                // Any other failure sets the status text and, in preview mode, the unavailable
                // state.
                showError(cause.message)
            }
        }
    }

    @androidx.compose.runtime.Composable
    private fun PdfPage() {
        // Read once per composition, so both rails and the image use the same snapshot.
        val bitmap = pageBitmap
        val count = pageCount
        // The previous rail is enabled from the second page on. The next rail is enabled only
        // while another page follows, so it stays disabled while count is still 0 before the first
        // render.
        DocumentPageLayout(
            startRail = {
                DocumentNavigationRail(
                    painterResource(R.drawable.ic_arrow_left),
                    colorResource(R.color.bg_media_toolbar),
                    colorResource(R.color.media_ripple),
                    null,
                    DocumentNavigationAction("Previous page", { showPage(pageIndex - 1) }, pageIndex > 0),
                    "${pageIndex + 1}",
                )
            },
            endRail = {
                DocumentNavigationRail(
                    painterResource(R.drawable.ic_arrow_right),
                    colorResource(R.color.bg_media_toolbar),
                    colorResource(R.color.media_ripple),
                    null,
                    DocumentNavigationAction("Next page", { showPage(pageIndex + 1) }, pageIndex + 1 < count),
                    "$count",
                )
            },
        ) {
            // The page fills the width, and a page taller than the screen scrolls vertically.
            Box(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), contentAlignment = Alignment.TopCenter) {
                if (bitmap != null) Image(
                    bitmap.asImageBitmap(),
                    contentDescription = "Page ${pageIndex + 1} of $count",
                    modifier = Modifier.fillMaxWidth(),
                    contentScale = ContentScale.FillWidth,
                )
            }
        }
    }

    @androidx.compose.runtime.Composable
    private fun Preview() {
        DocumentPreviewBody(
            state = preview,
            textStyle = TextStyle(color = Color.White, fontSize = 15.sp),
            detailStyle = TextStyle(color = colorResource(R.color.media_text_secondary), fontSize = 13.sp),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            onOpenWith = ::openWith,
            onExtract = ShowArchiveAction(this),
            workbook = ComposableSingletonsPdfViewerActivity.workbookPreview,
        )
    }

    /** The item for [uri]: the launcher's item when it names this uri, else read from the resolver. */
    internal fun readDocument(uri: Uri): MediaItemObj {
        // Reuses the launcher's item when it already names this uri, keeping its id and metadata.
        document?.takeIf { it.uri == uri }?.let { return it }
        var name: String? = null
        var size = 0L
        // If the query returns null or no row, name stays null and size stays 0.
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use {
            if (it.moveToFirst()) {
                name = it.getString(0)
                // A null SIZE column is read as 0.
                size = if (it.isNull(1)) 0L else it.getLong(1)
            }
        }
        // A wildcard intent type is ignored in favour of the resolver's type.
        val mime = intent.type?.takeIf { it != "*/*" } ?: contentResolver.getType(uri)
        // The id comes from the uri string's hash, so the same uri gives the same id on every
        // call. The name falls back to the last path segment.
        return MediaItemObj(
            id = uri.toString().hashCode().toLong(),
            uri = uri,
            nameRaw = name ?: uri.lastPathSegment,
            size = size,
            mediaType = 0,
            mimeType = mime,
        )
    }

    /** Renders the current page on the worker thread and shows it. */
    internal fun render(width: Int) {
        // Returns silently until both a session and a cached copy exist.
        val session = renderer ?: return
        val file = cached ?: return
        // Runs on the worker. The UI then adopts page.index as returned, not the index that was
        // asked for.
        val page = session.render(file, pageIndex, width)
        runOnUiThread {
            if (closed) {
                // After teardown nothing will show this bitmap, so it is freed here.
                page.bitmap.recycle()
                return@runOnUiThread
            }
            header.bind(document)
            // Skips recycling when the session returned the same bitmap object, which would
            // otherwise free the image about to be shown.
            pageBitmap?.takeIf { it !== page.bitmap }?.recycle()
            pageBitmap = page.bitmap
            pageCount = page.count
            pageIndex = page.index
            status = "Page ${page.index + 1} of ${page.count}"
        }
    }

    private fun showPage(index: Int) {
        // Rejects negative indexes and, once the count is known, indexes past the end; with 5
        // pages, showPage(5) does nothing. While pageCount is 0, any non-negative index passes.
        if (index < 0 || (pageCount > 0 && index >= pageCount)) return
        pageIndex = index
        // Queued behind any running render. Exceptions are caught inside the task so they become a
        // status message instead of escaping the worker thread.
        worker.execute {
            try {
                if (!closed) render(renderWidth)
            } catch (cause: Exception) {
                showError(cause.message)
            }
        }
    }

    internal fun showError(message: String?) {
        // Posted to the UI thread because callers include the worker.
        runOnUiThread {
            if (closed) return@runOnUiThread
            status = message ?: "This file cannot be opened."
            // In PDF mode the last page stays visible; only the status changes.
            if (!rendersPdf) preview = DocumentPreviewState.Unavailable
        }
    }

    /** Offers the shown ZIP for extraction. */
    internal fun showArchive() {
        document?.let { ZipExtractionSheet.show(supportFragmentManager, it) }
    }

    /**
     * True for the ZIP MIME type or a name ending in .zip in any case, such as BACKUP.ZIP.
     */
    private fun isArchive(item: MediaItemObj): Boolean =
        item.mimeType == "application/zip" || item.nameRaw.orEmpty().endsWith(".zip", ignoreCase = true)

    private fun openWith() {
        // Does nothing until the document is known.
        val item = document ?: return
        val view = Intent(Intent.ACTION_VIEW)
            .setDataAndType(item.uri, item.mimeType ?: "*/*")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            startActivity(Intent.createChooser(view, "Open with"))
        } catch (e: ActivityNotFoundException) {
            // Covers the case where no activity can handle the chooser.
            Toast.makeText(this, "No app can open this file", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back in onCreate to restore the page.
        outState.putInt(STATE_PAGE, pageIndex)
    }

    override fun onDestroy() {
        // Set first, so queued tasks and pending UI posts see it before the session is closed.
        closed = true
        // Interrupts a running render and drops queued ones.
        worker.shutdownNow()
        renderer?.close()
        renderer = null
        // The cached copy is deleted, so a new creation copies the file again.
        cached?.delete()
        cached = null
        super.onDestroy()
    }

    private companion object {
        const val STATE_PAGE = "pdf.page"
    }
}
