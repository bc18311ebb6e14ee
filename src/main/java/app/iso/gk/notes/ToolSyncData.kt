/*
 * Mirrors each profile's notes, to-do lists, voice recordings, favorites and pinned folders into a
 * content-addressed tree under the app's files directory, then reconciles that tree with local
 * data. reconcile maps a path to a profile and kind and runs reconcileOnce under one shared lock.
 * reconcileOnce exports local records and has publish write a new version envelope for each
 * changed record. It then scans the record files to compute heads, rebuilds records through local
 * and saves a state file before flagging the profile and kind for sync. portable and blob turn
 * attachments into hashed assets, and local and asset turn those assets back into files.
 */
package app.iso.gk.notes

import android.content.Context
import android.net.Uri
import app.iso.gk.database.GalleryDatabase
import app.iso.gk.sync.SyncPlan
import app.iso.gk.sync.SyncService
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

object ToolSyncData {
    /**
     * reconcile holds this lock for the whole reconciliation, so two runs never interleave their
     * reads and writes of the tree or the state files.
     */
    private val lock = Any()
    /**
     * root rejects any kind outside this set, and identify requires the second path segment to be
     * one of them.
     */
    val kinds = setOf("note", "todo", "voice", "favorites", "pinned")
    /**
     * Maps "profile/id" to the number of currently open editors for that record.
     */
    private val editors = ConcurrentHashMap<String, Int>()

    /**
     * Each open adds one and each close subtracts one; for example, two opens and one close leave
     * a count of 1, and a second close removes the key.
     */
    fun editing(profile:String, id:String, open:Boolean){
        val key = "$profile/$id"
        // Entries whose open count drops to zero are removed from the map.
        editors.compute(key){_,count -> ((count ?: 0) + if(open) 1 else -1).takeIf { it > 0 } }
    }

    /**
     * True while any record has a positive open count, since keys reaching zero are dropped.
     */
    val hasOpenEditors: Boolean get() = editors.isNotEmpty()

    /**
     * Any kind outside the set throws IllegalStateException.
     */
    fun label(kind:String) = when(kind){
        "note" -> "Notes"
        "todo" -> "To-do lists"
        "voice" -> "Voice recorder"
        "favorites" -> "Favorites"
        "pinned" -> "Pinned"
        else -> error("Unknown tool")
    }

    fun root(c:Context, profile:String, kind:String):File {
        require(kind in kinds)
        // The profile must be 1 to 100 letters, digits, underscores or hyphens, so it cannot add
        // slashes or dots to the path.
        require(profile.matches(Regex("[A-Za-z0-9_-]{1,100}")))
        return File(c.filesDir.canonicalFile, "tool-sync/$profile/$kind")
    }

    /** Throws unless [data] is a [kind] record with a UUID id that [profile] can take in. */
    fun importable(c:Context, profile:String, kind:String, data:JSONObject){
        root(c, profile, kind)
        require(data.getString("kind") == kind && runCatching{ UUID.fromString(data.getString("id")) }.isSuccess) { "Invalid tool record" }
    }

    /**
     * Returns null for paths outside the tool-sync folder, and throws for paths inside it that are
     * not exactly a "profile/kind" directory.
     */
    fun identify(c:Context, path:String):Pair<String,String>? {
        val base = File(c.filesDir, "tool-sync").canonicalFile
        val file = File(path).canonicalFile
        // The trailing slash keeps the sibling tool-sync-state folder from matching and returns
        // null for the base folder itself.
        if(!file.path.startsWith("${base.path}/")) return null
        val parts = file.relativeTo(base).path.split('/')
        require(parts.size == 2 && parts[1] in kinds) { "Invalid tool sync mapping" }
        // This also runs root's checks on the profile name, so for example tool-sync/p1/note
        // yields ("p1", "note").
        require(root(c, parts[0], parts[1]).canonicalFile == file)
        return parts[0] to parts[1]
    }

    /**
     * Returns 64 lowercase hex characters.
     */
    private fun hash(bytes:ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)
        .joinToString(""){ "%02x".format(it) }

    /**
     * Builds deterministic JSON with object keys sorted at every level, so equal content always
     * hashes equally; for example {"b":1,"a":"x"} becomes {"a":"x","b":1}.
     */
    private fun canonical(value:Any?):String = when(value){
        is JSONObject -> value.keys().asSequence().toList().sorted().joinToString(",","{","}"){
            JSONObject.quote(it) + ":" + canonical(value.get(it))
        }
        is JSONArray -> (0 until value.length()).joinToString(",","[","]"){ canonical(value.get(it)) }
        is String -> JSONObject.quote(value)
        else -> value.toString()
    }

    private fun write(file:File, text:String){
        file.parentFile!!.mkdirs()
        // The temp file sits in the same directory, so the final step is a rename within one
        // folder rather than a rewrite of the target.
        val temp = File(file.parentFile,".${file.name}.tmp")
        temp.writeText(text)
        check(temp.renameTo(file)){ "Could not save tool sync state" }
    }

    /**
     * The state lives outside tool-sync, so identify and the record scan never see it.
     */
    private fun stateFile(c:Context, profile:String, kind:String) =
        File(c.filesDir,"tool-sync-state/$profile-$kind.json")

    fun reconcile(c:Context, path:String, repository: NotesRepository = NotesRepository.get(c),
        favoritesDatabase: GalleryDatabase? = null){
        val key = identify(c, path) ?: return
        synchronized(lock){
            // runBlocking keeps the suspending work inside the synchronized block, which a
            // suspension point cannot cross.
            runBlocking {
                reconcileOnce(repository, key, c, favoritesDatabase)
            }
        }
    }

    private suspend fun reconcileOnce(repository: NotesRepository, key: Pair<String, String>,
        c:Context, favoritesDatabase: GalleryDatabase?){
        val (profile, kind) = key
        val root = root(c, profile, kind)
        root.mkdirs()
        val stateFile = stateFile(c, profile, kind)
        // A missing state file starts from an empty state, and state is a separate working copy of
        // old.
        val old = if (stateFile.exists()) JSONObject(stateFile.readText()) else JSONObject()
        val state = JSONObject(old.toString())

        val current = JSONObject()
        // Favorites without a database, or a failing repository export, yield a blank string, so
        // no records are published.
        val exported = when(kind) {
            "favorites" -> if (favoritesDatabase == null) "" else
                ToolSyncFavorites.currentRecords(favoritesDatabase, profile, state)
            else -> runCatching { repository.export(kind, profile) }.getOrDefault("")
        }
        if (exported.isNotBlank()) {
            val data = JSONObject(exported)
            data.optJSONArray("records")?.let { array ->
                for (i in 0 until array.length()) {
                    val row = array.getJSONObject(i)
                    val id = row.getString("id")
                    // current marks every id that the local export still contains.
                    publish(root, state, id, row)
                    current.put(id, true)
                }
            }
        }

        val candidates = mutableMapOf<String, MutableSet<String>>()
        val bases = JSONObject()
        // This is a lazy sequence, so the tree is walked again at each use, including the heads
        // step below.
        val objects = root.walkTopDown().filter {
            it.isFile && it.extension == "json" && it.parentFile?.name == "records"
        }
        for (file in objects) {
            val text = file.readText()
            val version = hash(text.toByteArray())
            // Files whose name is not the SHA-256 of their content are skipped.
            if (file.nameWithoutExtension != version) continue
            val envelope = JSONObject(text)
            // These reads throw if the envelope lacks its parents array or its data object.
            envelope.getJSONArray("parents")
            envelope.getJSONObject("data")
            // Files are skipped unless their parent folder name is 64 hex characters.
            val id = file.parentFile?.name?.takeIf { it.matches(Regex("[a-f0-9]{64}")) } ?: continue
            candidates.getOrPut(id){ mutableSetOf() }.add(version)
            bases.put(version, envelope)
        }
        val heads = mutableMapOf<String, String>()
        for ((id, branches) in candidates) {
            val stored = state.optJSONObject(id)
            val storedHeads = stored?.optJSONArray("heads")
            val headSet = (0 until (storedHeads?.length() ?: 0)).mapTo(mutableSetOf()){ storedHeads!!.getString(it) }
            // When the id is exported locally and its stored fingerprint differs from the hash of
            // its stored base data, a fixed marker hash is added to the heads.
            if (stored?.optString("fingerprint")
                    ?.takeIf { current.optBoolean(id) }
                    ?.let { it != hash(canonical(stored.getJSONObject("base").getJSONObject("data")).toByteArray()) } == true)
                headSet.add(hash("sync-conflict".toByteArray()))
            // For each candidate, the walk follows the first parent that is also a candidate and
            // removes every parent it sees, so roots keeps only versions that are no walked
            // branch's parent.
            val roots = branches.toMutableSet()
            for (branch in branches) {
                var value: String? = branch
                while (value != null) bases.opt(value)?.let { base ->
                    val parents = (base as JSONObject).getJSONArray("parents")
                    (0 until parents.length()).forEach { roots.remove(parents.getString(it)) }
                    value = (0 until parents.length()).asSequence().map{ parents.getString(it) }.find { it in branches }
                } ?: break
            }
            // If the record is exported locally and has no matching stored fingerprint, all
            // candidate versions become heads, not just roots.
            val mineOnly = current.optBoolean(id) && (stored == null || stored.optString("fingerprint") != hash(
                canonical(stored.getJSONObject("base").getJSONObject("data")).toByteArray()))
            // Sorting gives a stable head order in the saved state.
            headSet.addAll(if (mineOnly) branches else roots); state.put(id, JSONObject().put("heads", JSONArray(headSet.sorted().distinct())))
        }
        // Entries are keyed by file name without extension, which is the version hash, and map to
        // the file's absolute path.
        objects.forEach { heads.put(it.nameWithoutExtension, it.absolutePath) }

        // Favorites records carry an empty tenant; the other kinds use "user_" plus the profile.
        val tenant = if (kind == "favorites") "" else "user_$profile"
        val favoriteCounts = if (kind != "favorites") null else run {
            // ToolSyncFavorites cleans the database, validates against state and keeps the needed
            // assets, after which the favorite tombstones are dropped from state.
            val value = ToolSyncFavorites.clean(favoritesDatabase!!)
            ToolSyncFavorites.validate(value, state)
            ToolSyncFavorites.keepAssets(root, value)
            state.remove("favorite_tombstones")
            mapOf(
                "v1" to value.v1Migrations,
                "valid" to value.applied,
                "invalid" to value.invalid,
                "conflicts" to (value.conflictCopies.size + value.collectionConflicts.size),
                "failed" to value.localWriteFailures)
        }

        // Keys are sorted before folding, so records are rewritten in a fixed order.
        state.put("heads", heads.toSortedMap().entries.fold(JSONObject()) { result, (id, base) ->
            val parsedBase = bases.getJSONObject(base)
            val payload = parsedBase.getJSONObject("data")
            // Each payload has its assets restored to local files before it is canonicalized,
            // hashed and written under records.
            val data = local(c, root, payload)
            val text = canonical(JSONObject(data.toString()))
            val version = hash(text.toByteArray())
            write(File(root,"records/$id/$version.json"), text)
            result.put(version, JSONObject().put("id", id).put("tenant", tenant)
                .put("payload", payload).put("class", if (id.startsWith("tool-sync.")) "internal" else "public"))
        })
        write(stateFile,state.toString())
        // Only after the state file is saved is this profile and kind flagged for sync.
        SyncService.pend(c, "tool-$profile-$kind")
    }

    private fun publish(root:File, state:JSONObject, id:String, data:JSONObject){
        val fingerprint = hash(canonical(data).toByteArray())
        val old = state.optJSONObject(id)
        // An unchanged fingerprint means no new version is written and state is left as it was.
        if (old?.optString("fingerprint") == fingerprint) return
        val base = JSONObject().put("schema", 1)
            .put("parents", old?.optJSONArray("heads") ?: JSONArray()).put("data", data)
        val text = canonical(base); val version = hash(text.toByteArray())
        write(File(root,"records/$id/$version.json"), text)
        // The record's heads collapse to this single new version.
        state.put(id, JSONObject().put("heads", JSONArray().put(version))
            .put("fingerprint", fingerprint).put("deleted", data.optBoolean("deleted")))
    }

    // Copies the source into a content-addressed file under assets/ and returns its relative path.
    private fun blob(c:Context, root:File, uri:String, maxBytes:Long = Long.MAX_VALUE,
                    beforeWrite:(Int) -> Unit = {}):String {
        // The random temp name keeps parallel copies from colliding in the root folder.
        val temp = File(root, ".asset-${UUID.randomUUID()}")
        val digest = MessageDigest.getInstance("SHA-256")
        try {
            val parsed = Uri.parse(uri)
            (if (parsed.scheme == "file") FileInputStream(File(requireNotNull(parsed.path)))
                else c.contentResolver.openInputStream(parsed)
                    ?: error("Attachment unavailable")).use { input ->
                temp.outputStream().use { output ->
                    val buffer = ByteArray(512 shl 10)
                    while (true) {
                        // beforeWrite gets 0 before each read and then the byte count, so a caller
                        // can cancel or meter the copy.
                        beforeWrite(0)
                        val count = input.read(buffer)
                        if (count < 0) break
                        check(count > 0) { "Attachment input returned no data" }
                        beforeWrite(count)
                        // At least 1 MiB must stay free beyond this chunk; a full 524,288-byte
                        // read needs more than 1,572,864 usable bytes.
                        check(root.usableSpace > (1L shl 20) + count) { "Not enough space for attachments" }
                        check(temp.length() + count <= maxBytes) { "Attachment exceeds backup size limit" }
                        digest.update(buffer, 0, count); output.write(buffer, 0, count)
                    }
                }
            }
            val version = digest.digest().joinToString(""){ "%02x".format(it) }
            val final = File(root,"assets/$version")
            final.parentFile!!.mkdirs()
            // An existing asset with the same hash is kept, and the temp copy is discarded.
            if (!final.exists()) check(temp.renameTo(final)){"Check failed."}
            return "assets/$version"
        } finally {
            // This runs after a successful rename too, when the temp file no longer exists.
            temp.delete()
        }
    }

    /**
     * Returns a copy of source with every attachment and recording replaced by asset paths, and
     * their path and uri fields cleared.
     */
    internal fun portable(c:Context, root:File, source:JSONObject, maxAssetBytes:Long = Long.MAX_VALUE,
                beforeWrite:(Int) -> Unit = {}):JSONObject{
        val data = JSONObject(source.toString())
        data.optJSONArray("attachments")?.let{ array ->
            for(i in 0 until array.length()){
                val attachment = array.getJSONObject(i)
                if(attachment.getString("kind") in setOf("album","folder")){
                    val folder = File(attachment.getString("path")).canonicalFile
                    if(!folder.isDirectory) error("Attached folder unavailable: ${attachment.getString("name")}")
                    val files = JSONArray()
                    if(data.optString("kind") == "pinned"){
                        val directories = JSONArray()
                        // Entries whose canonical and absolute paths differ, such as symbolic
                        // links, are neither entered nor listed.
                        folder.walkTopDown().onEnter{ it.canonicalPath == it.absolutePath }
                            .filter{ it != folder && it.isDirectory && it.canonicalPath == it.absolutePath }
                            .sortedBy{ it.relativeTo(folder).path }
                            .forEach{
                                // The check runs before each add, so at most 50,000 subfolders
                                // fit.
                                require(directories.length() < 50_000){"Pinned folder has too many subfolders"}
                                directories.put(it.relativeTo(folder).path)
                            }
                        attachment.put("directories", directories)
                    }
                    folder.walkTopDown()
                        .onEnter{ it.canonicalPath == it.absolutePath }
                        .filter{ it.isFile && it.canonicalPath == it.absolutePath }
                        .sortedBy{ it.relativeTo(folder).path }.forEach{
                            require(files.length() < 50_000){"Attached folder has too many files"}
                            files.put(JSONObject().put("name", it.relativeTo(folder).path)
                                .put("blob", blob(c, root, Uri.fromFile(it).toString(), maxAssetBytes, beforeWrite)))
                        }
                    // Folder contents are stored as name-to-blob pairs sorted by relative path.
                    attachment.put("files", files).put("path", JSONObject.NULL).put("uri","")
                } else attachment.put("blob", blob(c, root, attachment.getString("uri"), maxAssetBytes, beforeWrite))
                    .put("path", JSONObject.NULL).put("uri", "")
            }
        }
        data.optJSONArray("recordings")?.let{ array -> for(i in 0 until array.length()){
            val recording = array.getJSONObject(i); val file = File(recording.getString("path"))
            recording.put("blob", blob(c, root, Uri.fromFile(file).toString(), maxAssetBytes, beforeWrite)).put("path","")
        } }
        return data
    }

    /**
     * Accepts only "assets/" plus a 64-hex hash that names a regular file under root with no link
     * in its path.
     */
    private fun asset(root:File, path:String):File{
        require(path.matches(Regex("assets/[0-9a-f]{64}")))
        return File(root,path).also{ require(it.isFile && it.canonicalFile == it.absoluteFile) }
    }

    /**
     * Reverses portable by turning blobs back into local files and filling in path and uri for
     * each attachment and recording.
     */
    private fun local(c:Context, root:File, source:JSONObject):JSONObject{
        val data = JSONObject(source.toString())
        data.optJSONArray("attachments")?.let{ array ->
            for(i in 0 until array.length()){
                val attachment = array.getJSONObject(i)
                val target = if(attachment.has("files")){
                    // The folder is named by the attachment's hash, so an identical attachment
                    // always lands in the same import folder.
                    val folder = File(c.filesDir,"tool-sync-imports/${hash(canonical(attachment).toByteArray())}")
                    folder.mkdirs()
                    val directories = attachment.optJSONArray("directories") ?: JSONArray()
                    require(directories.length() <= 50_000)
                    for(d in 0 until directories.length()){ val name = directories.getString(d); require(SyncPlan.validPath(name))
                        // Each name must pass SyncPlan.validPath and resolve inside the import
                        // folder.
                        File(folder,name).also{ require(it.canonicalPath.startsWith("${folder.canonicalPath}/")) }
                        check(File(folder,name).let{it.isDirectory || it.mkdirs()}) }
                    attachment.remove("directories")
                    val files = attachment.getJSONArray("files")
                    require(files.length() <= 50_000)
                    for(j in 0 until files.length()){
                        val file = files.getJSONObject(j); val name = file.getString("name"); require(SyncPlan.validPath(name))
                        val destination = File(folder,name).also{ require(it.canonicalPath.startsWith("${folder.canonicalPath}/")) }
                        // Existing files are left as they are, so earlier imports are not
                        // overwritten.
                        destination.parentFile!!.mkdirs(); if(!destination.exists()) asset(root,file.getString("blob")).copyTo(destination)
                    }
                    attachment.remove("files"); folder
                } else asset(root,attachment.getString("blob"))
                attachment.remove("blob")
                attachment.put("path", target.path).put("uri", Uri.fromFile(target).toString())
            }
        }
        data.optJSONArray("recordings")?.let{ array -> for(i in 0 until array.length()){
            val recording = array.getJSONObject(i); val id = recording.getString("id")
            require(runCatching{ UUID.fromString(id) }.isSuccess)
            // The recording id must be a UUID, and the audio is copied to
            // notes-recordings/<id>.m4a, replacing any earlier file.
            val target = File(c.filesDir,"notes-recordings/$id.m4a")
            target.parentFile!!.mkdirs(); asset(root,recording.getString("blob")).copyTo(target,true)
            recording.remove("blob"); recording.put("path",target.path)
        } }
        return data
    }

    /**
     * Clones a record under a new id and rewrites every internal id reference so it can sit beside
     * the original.
     */
    private fun conflict(source:JSONObject, id:String):JSONObject{
        val data = JSONObject(source.toString()); val old = data.getString("id"); val map = mutableMapOf(old to id)
        data.optJSONArray("notes")?.let{ notes -> for(i in 0 until notes.length()){
            val oldNote = notes.getJSONObject(i).getString("id")
            // Name-based UUIDs make the same record id and note id always map to the same new note
            // id.
            map.getOrPut(oldNote){ UUID.nameUUIDFromBytes((id+oldNote).toByteArray()).toString() }
        } }
        data.put("id", id)
        if(data.optString("kind") == "favorites" && data.optString("entity") == "collection"){
            // The name is cut to 55 characters before the conflict suffix is added.
            data.put("name", data.getString("name").take(55) + " (Sync conflict)")
        }
        listOf("notes","todo_items","todo_reminders","attachments","recordings").forEach { collection ->
            val array = data.optJSONArray(collection) ?: return@forEach
            for(i in 0 until array.length()){
                val row = array.getJSONObject(i)
                // The id, note and attachment_note fields are rewritten only when their value is
                // in the map.
                listOf("id","note","attachment_note").forEach{ key ->
                    row.optString(key).let(map::get)?.let{ row.put(key, it) }
                }
                if(collection == "notes" && row.getString("id") == id) row.put("title", row.getString("title") + " (Sync conflict)")
                if(collection == "recordings") row.put("name", row.getString("name") + " (Sync conflict)")
            }
        }
        return data
    }
}
