package app.iso.gk.utils

/** Wraps content that should be handled only once. */
internal class SingleEvent<out T>(private val content: T) {
    private var handled = false
    /**
     * The first call returns the content, and every later call returns null.
     */
    fun getContentIfNotHandled(): T? {
        if (handled) return null
        handled = true
        return content
    }
}
