/*
 * Finds folders that contain only other such folders and, when markers is set, empty .nomedia
 * files. It uses an explicit stack instead of recursion. Each folder is pushed twice: the first
 * visit pushes its subfolders above itself, so they are all judged before the second visit decides
 * the folder from the eligible set. The scan root is never reported, and current rechecks a
 * candidate before it is used.
 */
package app.iso.gk.utils

import java.io.File
import java.nio.file.Files

object EmptyFolderScan {
    data class Candidate(val path: String, val marker: Boolean)
    data class Result(val root: String, val folders: List<Candidate>, val checked: Int, val skipped: Int)

    /**
     * Merges several scans. A candidate that matches any scan's root is dropped, a repeated path
     * keeps its first entry, the counts are summed, and the merged root is empty.
     */
    fun combine(results: List<Result>) = Result("", results.flatMap { it.folders }
        .filterNot { it.path in results.mapTo(HashSet(results.size), Result::root) }
        .distinctBy { it.path }, results.sumOf { it.checked }, results.sumOf { it.skipped })

    fun scan(root: File, markers: Boolean, allowed: (File) -> Boolean = { true }, check: () -> Unit = {},
        progress: (Int) -> Unit = {}): Result {
        if (!root.isDirectory || Files.isSymbolicLink(root.toPath())) throw IllegalArgumentException("Choose an accessible folder")
        val base = root.canonicalFile
        val stack = ArrayDeque<Pair<File, Boolean>>()
        val eligible = HashSet<String>()
        val result = ArrayList<Candidate>()
        var checked = 0
        var skipped = 0
        stack.add(base to false)
        while (stack.isNotEmpty()) {
            check()
            val (dir, child) = stack.removeLast()
            // A skipped folder never enters eligible, so all of its ancestors are kept. The
            // canonical check skips any folder reached through a path that resolves somewhere
            // else.
            if (!allowed(dir) || Files.isSymbolicLink(dir.toPath()) || dir.canonicalPath != dir.path) { skipped++; continue }
            val files = dir.listFiles()
            if (files == null) { skipped++; continue }
            // For example, with root/a/b and b empty, the order is root, a, b, then b again
            // (eligible, reported), a (eligible through b), and root (eligible, not reported).
            if (!child) {
                // Only first visits count toward the 100,000 limit.
                if (++checked > 100_000) throw IllegalArgumentException("Too many folders. Choose a smaller folder.")
                progress(checked)
                stack.add(dir to true)
                files.forEach { if (it.isDirectory && !Files.isSymbolicLink(it.toPath())) stack.add(it to false) }
            } else {
                val only = files.all { !Files.isSymbolicLink(it.toPath())
                    && if (it.isDirectory) it.path in eligible else markers && marker(it) }
                if (only) {
                    eligible += dir.path
                    if (dir != base) result += Candidate(dir.path, files.any(::marker))
                }
            }
        }
        return Result(base.path, result, checked, skipped)
    }

    fun marker(f: File) = f.isFile && f.name == ".nomedia" && f.length() == 0L
    fun current(candidate: Candidate): List<File>? {
        val dir = File(candidate.path)
        if (!dir.isDirectory || dir.canonicalPath != dir.path || Files.isSymbolicLink(dir.toPath())) return null
        val files = dir.listFiles() ?: return null
        // Every entry must be a non-symlink marker, and the candidate must allow markers. An empty
        // folder returns an empty list, and any other folder returns null.
        return files.takeIf { files.all { !Files.isSymbolicLink(it.toPath()) && candidate.marker && marker(it) } }?.toList()
    }
}
