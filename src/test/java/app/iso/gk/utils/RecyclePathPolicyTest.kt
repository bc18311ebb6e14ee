/*
 * Checks RecyclePathPolicy: recycle-bin paths match across separators and letter case but only at
 * whole segments, and the organizer skips .trashed- file names.
 */
package app.iso.gk.utils

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RecyclePathPolicyTest {
    @Test
    fun recycleBinFoldersMatchOnlyAtWholeSegments() {
        assertTrue(RecyclePathPolicy.contains("/storage/emulated/0/Pictures/J Gallery Recycle Bin/a"))
        assertTrue(RecyclePathPolicy.contains("pictures\\j gallery recycle bin"))
        // Bin2 is a different segment, so it does not match, though a later whole bin segment in
        // the same path does.
        assertFalse(RecyclePathPolicy.contains("Pictures/J Gallery Recycle Bin2"))
        assertTrue(RecyclePathPolicy.contains("Pictures/J Gallery Recycle Bin2/Pictures/J Gallery Recycle Bin"))
        assertTrue(RecyclePathPolicy.excludesFromOrganizer("DCIM/Camera", ".trashed-123-a.jpg"))
        assertFalse(RecyclePathPolicy.excludesFromOrganizer("DCIM/Camera", "a.jpg"))
    }
}
