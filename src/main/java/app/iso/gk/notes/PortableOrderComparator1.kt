/*
 * Orders files by their path string relative to folder; relativeTo throws when no relative path
 * exists.
 */
package app.iso.gk.notes

import java.io.File
import kotlin.comparisons.compareValues
import kotlin.io.relativeTo

private class PortableOrderComparator1(private val folder: File) : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(a.relativeTo(folder).path, b.relativeTo(folder).path)
}
