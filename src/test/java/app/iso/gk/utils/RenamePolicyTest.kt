/*
 * Checks RenamePolicy: which typed names are rejected, and how file names are built with the old
 * extension and copy numbers.
 */
package app.iso.gk.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RenamePolicyTest {
    @Test
    fun namesThatCannotBeFileNamesAreRejected() {
        assertEquals("Trip", RenamePolicy.validatedInput("  Trip "))
        // Blank, dot-only, separator, tab and 221-character inputs all give null; each input
        // doubles as the assertion message.
        listOf("", " ", ".", "..", "a/b", "a\\b", "tab\there", "x".repeat(221)).forEach {
            assertNull(it, RenamePolicy.validatedInput(it))
        }
        // 110 é characters are 220 UTF-8 bytes and pass; 111 fail.
        assertTrue(RenamePolicy.isValid("é".repeat(110)))
        assertFalse(RenamePolicy.isValid("é".repeat(111)))
    }

    @Test
    fun theOriginalExtensionIsKeptOnce() {
        assertEquals("beach.jpg", RenamePolicy.fileName("beach", "IMG_1.jpg", "jpeg"))
        assertEquals("beach.jpeg", RenamePolicy.fileName("beach", "IMG_1", "jpeg"))
        assertEquals("beach.JPG", RenamePolicy.fileName("beach.JPG", "IMG_1.jpg"))
        assertEquals("beach", RenamePolicy.fileName("beach", "IMG_1.jpg", fullFileName = true))
        // numbered adds one to the index and pads it to at least two digits: 0 gives 01, 99 gives
        // 100.
        assertEquals("beach 01", RenamePolicy.numbered("beach", 0))
        assertEquals("beach 100", RenamePolicy.numbered("beach", 99))
    }
}
