/*
 * Checks DateSearchQuery.canMatch against US month names: a month abbreviation, a year and an
 * ordinary word.
 */
package app.iso.gk.utils

import java.util.Locale
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DateSearchQueryTest {
    @Test
    fun monthQueriesMatchByLettersOnly() {
        val months = DateSearchQuery.months(Locale.US)
        // The trailing dot does not stop the abbreviation from matching.
        assertTrue(DateSearchQuery.canMatch("Sep.", months))
        assertTrue(DateSearchQuery.canMatch("2024", months))
        assertFalse(DateSearchQuery.canMatch("holiday", months))
    }
}
