/*
 * Provides a SearchView that routes the back key to a caller-supplied callback before the keyboard
 * handles it.
 */
package app.iso.gk.utils

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import androidx.appcompat.widget.SearchView

class BackAwareSearchView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : SearchView(context, attrs) {
    var searchBack: (() -> Unit)? = null

    override fun dispatchKeyEventPreIme(event: KeyEvent): Boolean {
        // While the view is shown and a callback is set, both down and up events are consumed, and
        // the callback runs only on an uncanceled release, so one press fires it once.
        if (isShown && event.keyCode == KeyEvent.KEYCODE_BACK && searchBack != null) {
            if (event.action == KeyEvent.ACTION_UP && !event.isCanceled) {
                searchBack?.invoke()
            }
            return true
        }
        return super.dispatchKeyEventPreIme(event)
    }
}
