package app.iso.gk.utils

import android.content.Context
import android.widget.EditText
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.SearchView
import app.iso.gk.R

/** Shows the keyboard only after the expanded SearchView EditText owns focus. */
fun SearchView.openSearchKeyboard() {
    isIconified = false
    requestFocus()
    // Deferred so the expanded EditText exists and can take focus first; an IME request made
    // before that may be ignored.
    post {
        val input = findViewById<EditText>(R.id.search_src_text)
        input.requestFocus()
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
    }
}

/** Hides the IME while leaving the current query in place. */
fun SearchView.closeSearchKeyboard() {
    clearFocus()
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // Uses the window token, so the IME hides whichever view in this window held focus.
    imm.hideSoftInputFromWindow(windowToken, 0)
}

/** Ends the current query session: hides the IME and clears any query. */
fun SearchView.closeSearchSession() {
    closeSearchKeyboard()
    // Skips a redundant query change when the query is already empty; false means nothing is
    // submitted.
    if (query.isNotEmpty()) setQuery("", false)
}
