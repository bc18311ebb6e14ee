/*
 * Creates a new zip document in a folder tree the user picked and keeps a JSON receipt in
 * app-private storage that records each step. The companion's create collects document IDs that
 * already exist in the folder or are named by earlier receipts. It writes a receipt, asks the
 * provider for the document, and rejects any returned identity that is already known. The instance
 * then follows a fixed order: openOutput once (INCOMPLETE), openVerification to read the result
 * back, and verified (VERIFIED). All state changes mutate one shared JSONObject and rewrite the
 * whole receipt file.
 */
package app.iso.gk.utils

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.util.UUID
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

/**
 * Only create can build instances; record is the same object create already persisted, so later
 * states add to its tree, name, time and uri fields.
 */
internal class BackupCreatedDocument private constructor(
    private val context: Context,
    val uri: Uri,
    private val journal: AtomicFile,
    private val record: JSONObject
) {
    private var opened = false

    fun openOutput(): OutputStream {
        // opened is set before the receipt is written, so if that write throws, a second call
        // still fails this check.
        check(!opened) { "Backup document has already been opened" }
        opened = true
        // The receipt says INCOMPLETE before the stream exists, so a crash while writing leaves
        // that state on disk; mode "wt" opens for writing with truncation.
        recordState("INCOMPLETE")
        return context.contentResolver.openOutputStream(uri, "wt")
            ?: throw IOException("Provider did not open the new backup document")
    }

    // The provider may not expose the new document immediately, so retry for a while.
    suspend fun openVerification(): InputStream {
        // Up to 20 attempts with 250 ms between them gives at most 19 delays, about 4.75 s; only
        // FileNotFoundException is retried, and a null stream throws at once.
        repeat(20) { attempt ->
            currentCoroutineContext().ensureActive()
            try {
                return context.contentResolver.openInputStream(uri)
                    ?: throw IOException("Provider did not open the saved backup")
            } catch (e: FileNotFoundException) {
                // The last attempt is index 19, so the original exception is rethrown instead of
                // waiting again.
                if (attempt == 19) throw e
                delay(250)
            }
        }
        // Every pass of repeat either returns or throws, so this only satisfies the declared
        // return type.
        error("Unreachable")
    }

    fun verified() = recordState("VERIFIED")

    /**
     * The whole record, not just the state, is rewritten each time.
     */
    private fun recordState(state: String) {
        record.put("state", state)
        journal.persist(record)
    }

    companion object {
        fun create(
            context: Context, tree: Uri, name: String, checkCancelled: () -> Unit
        ): BackupCreatedDocument {
            // A non-content or non-tree URI fails with IllegalArgumentException before anything is
            // queried or written.
            require(tree.scheme == "content" && DocumentsContract.isTreeUri(tree)) {
                "Choose a backup folder using the system folder picker"
            }
            val resolver = context.contentResolver
            val parentId = DocumentsContract.getTreeDocumentId(tree)
            val parent = DocumentsContract.buildDocumentUriUsingTree(tree, parentId)
            val children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentId)
            // Document IDs that already exist, so a reused identity can be rejected.
            val existingDocumentIds = mutableSetOf(parentId)
            checkCancelled()
            // A provider that cannot list children stops the export here, since the
            // duplicate-identity check would have nothing to compare against; cancellation is
            // checked per row.
            resolver.query(children, arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID), null, null, null)
                ?.use { cursor -> while (cursor.moveToNext()) {
                    checkCancelled(); existingDocumentIds += cursor.getString(0)
                } }
                ?: throw IOException("This provider cannot list the folder safely. Choose another backup folder.")
            val receiptDir = File(context.filesDir, "backup-export-receipts").apply {
                // check throws IllegalStateException when the directory is missing and cannot be
                // created.
                check(isDirectory || mkdirs())
            }
            receiptDir.listFiles()?.filter { it.name.endsWith(".json") }?.forEach { receiptFile ->
                checkCancelled()
                val receipt = JSONObject(AtomicFile(receiptFile).openRead().use {
                    InputStreamReader(it, Charsets.UTF_8).readText()
                })
                receipt.optString("uri").takeIf(String::isNotBlank)?.let { uri ->
                    val parsed = Uri.parse(uri)
                    // Receipts without a uri are skipped, and only URIs from the same authority as
                    // the tree are counted, because document IDs are compared within one provider.
                    if (parsed.authority == tree.authority) existingDocumentIds += DocumentsContract.getDocumentId(parsed)
                }
            }
            // A random UUID name gives each create call its own receipt file.
            val journal = AtomicFile(File(receiptDir, UUID.randomUUID().toString() + ".json"))
            val record = JSONObject()
                .put("tree", tree.toString()).put("name", name)
                .put("state", "CREATION_UNCONFIRMED").put("time", System.currentTimeMillis())
            // The receipt exists before createDocument runs, so an interrupted creation is still
            // recorded as CREATION_UNCONFIRMED.
            journal.persist(record)
            checkCancelled()
            val uri = try {
                DocumentsContract.createDocument(resolver, parent, "application/zip", name)
                    ?: throw IOException("Provider did not return a new document")
            } catch (e: Exception) {
                // Every failure, including a null result, becomes an IOException whose cause is
                // kept.
                throw IOException("Backup creation was not confirmed. Check the selected folder for an incomplete file; your previous backup was not opened. Choose another folder. ${e.message.orEmpty()}", e)
            }
            // The uri is saved before validation, so even a rejected document is recorded and will
            // count as existing in later create calls.
            record.put("uri", uri.toString())
            journal.persist(record)
            val childId = DocumentsContract.getDocumentId(uri)
            // On failure the receipt keeps CREATION_UNCONFIRMED with the uri, and nothing has been
            // written to the document.
            require(uri.scheme == "content" && uri.authority == tree.authority && childId !in existingDocumentIds) {
                "Provider returned an existing or invalid backup identity; no data was written"
            }
            record.put("state", "CREATED_UNVERIFIED")
            journal.persist(record)
            return BackupCreatedDocument(context, uri, journal, record)
        }

        /**
         * AtomicFile swaps the new contents in on finishWrite; failWrite discards the partial
         * write and the original exception is rethrown.
         */
        private fun AtomicFile.persist(record: JSONObject) {
            val output = startWrite()
            try {
                output.write(record.toString().toByteArray(Charsets.UTF_8))
                finishWrite(output)
            } catch (e: Exception) {
                failWrite(output)
                throw e
            }
        }
    }
}
