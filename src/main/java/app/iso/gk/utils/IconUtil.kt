/*
 * Turns a drawable resource id into a Drawable through ResourcesCompat, loaded without any theme.
 */
package app.iso.gk.utils

import android.content.res.Resources
import android.graphics.drawable.Drawable
import androidx.core.content.res.ResourcesCompat

object IconUtil {
  @Suppress("Deprecation")
  fun getDrawable(res:Int, resources: Resources): Drawable? {
    return ResourcesCompat.getDrawable(resources, res, null)
  }
}
