/*
 * Finds where a remote stream file should land locally and downloads it in resumable chunks.
 * resolveStreamDestination prefers a target paired by id and otherwise uses
 * mappedStreamDestination's longest-prefix path match; downloadStreamFile resumes from the stored
 * offset and publishes once complete.
 */
package app.iso.gk.sync

fun mappedStreamDestination(sourceRoot: String, file: String, pairs: List<Pair<String, String>>): StreamDestination? {
    require(RemoteFolderView.validPath(file))
    require(sourceRoot.isAbsoluteSafePath())
    val full = "${sourceRoot.trimEnd('/')}/$file"
    // Each matching source yields its prefix length and destination, so the longest prefix wins:
    // for full "/a/b/c", source "/a/b" (prefix length 5) beats "/a" (length 3), giving relative
    // "c".
    return pairs.mapNotNull { (source, target) ->
        val prefix = "${source.trimEnd('/')}/"
        if (!source.isAbsoluteSafePath() || target.isBlank() || !full.startsWith(prefix)) return@mapNotNull null
        val relative = full.removePrefix(prefix)
        if (!RemoteFolderView.validPath(relative)) null else prefix.length to StreamDestination(target, relative)
    }
        .maxByOrNull { it.first }
        ?.let { match -> pairs.mapNotNull { (source, target) ->
            val prefix = "${source.trimEnd('/')}/"
            // The second scan keeps every source whose prefix ties the longest length; differing
            // destinations make singleOrNull return null.
            if (!source.isAbsoluteSafePath() || target.isBlank() || prefix.length != match.first ||
                !full.startsWith(prefix)
            ) return@mapNotNull null
            val relative = full.removePrefix(prefix).takeIf(RemoteFolderView::validPath) ?: return@mapNotNull null
            StreamDestination(target, relative)
        }.distinct().singleOrNull() }
}

private fun String.isAbsoluteSafePath() = startsWith("/") && split('/').none { it == "." || it == ".." || any(Char::isISOControl) }

fun resolveStreamDestination(
    sourceRoot: String,
    path: String,
    sourcePair: String,
    pairRelative: String,
    pairsById: List<Pair<String, String>>,
    pairsByPath: List<Pair<String, String>>,
): StreamDestination? {
    require(RemoteFolderView.validPath(path))
    if (sourcePair.isNotBlank()) {
        require(RemoteFolderView.validPath(pairRelative) &&
            pairRelative.substringAfterLast('/') == path.substringAfterLast('/'))
        val targets = pairsById.filter { it.first == sourcePair }.map { it.second }.filter(String::isNotBlank).distinct()
        // Distinct targets for one pair id are ambiguous, so no destination is returned and the
        // path mapping is skipped.
        if (targets.size > 1) return null
        // Without a paired target, fall back to the path mapping
        targets.singleOrNull()?.let { return StreamDestination(it, pairRelative) }
    }
    return mappedStreamDestination(sourceRoot, path, pairsByPath)
}

suspend fun downloadStreamFile(
    relative: String,
    hash: String,
    size: Long,
    storage: SyncActionStorage,
    read: suspend (Long, Int) -> ByteArray,
    publish: (String, String, Long) -> Unit,
) {
    require(RemoteFolderView.validPath(relative) && Regex("[0-9a-f]{64}").matches(hash) && size >= 0)
    var offset = storage.offset(relative, hash, size)
    // A stored offset outside the file size cannot be resumed.
    require(offset in 0..size)
    while (offset < size) {
        // Chunks are capped at 131072 bytes: size 300000 at offset 262144 requests 37856.
        val requested = minOf(size - offset, 131072L).toInt()
        val bytes = read(offset, requested)
        // An empty read would loop forever; an oversized read would overrun the file size.
        check(bytes.size in 1..requested) { "Incomplete stream download" }
        storage.append(relative, hash, offset, bytes, size)
        offset += bytes.size
    }
    // A zero-size file skips the loop and is published at once.
    publish(relative, hash, size)
}
