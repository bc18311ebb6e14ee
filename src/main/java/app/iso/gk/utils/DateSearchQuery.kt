/*
 * Checks whether a query's letters, lowercased, form a prefix of any full or short month name in a
 * locale.
 */
package app.iso.gk.utils

import java.text.DateFormatSymbols
import java.util.Locale

object DateSearchQuery {
    fun months(locale: Locale = Locale.getDefault()): List<String> {
        val symbols = DateFormatSymbols(locale)
        return symbols.months.toList() + symbols.shortMonths.toList()
    }

    fun canMatch(query: String, monthNames: List<String>): Boolean {
        val prefix = query.filter(Char::isLetter).lowercase(Locale.ROOT)
        // A query with no letters, such as "12", always matches.
        if (prefix.isEmpty()) return true
        return monthNames.any { month ->
            month.filter(Char::isLetter).lowercase(Locale.ROOT).startsWith(prefix)
        }
    }
}
