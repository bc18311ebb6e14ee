/*
 * Callbacks for moving to the next or the previous page view.
 */
package app.iso.gk.utils

interface PageViewListener {
    fun onNextPageView()
    fun onPreviousPageView()
}
