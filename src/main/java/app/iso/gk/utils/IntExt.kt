/*
 * Converts dp to pixels by the system density, truncating: 10.px at density 2.75 gives 27.
 */
package app.iso.gk.utils

import android.content.res.Resources

val Int.px: Int
  get() = (this * Resources.getSystem().displayMetrics.density).toInt()
