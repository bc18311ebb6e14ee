/*
 * Chooses gallery column counts, special-casing built-in Samsung SM-F9 panels whose long side is
 * at least twice the short one. isCover and defaultColumns read the display's physical mode size
 * and pass it to the plain checks isCoverPanel and preset. Any failure while reading the display
 * gives false or the caller's fallback. columns then settles the final count from overrides, the
 * cover flag and the saved value.
 */
package app.iso.gk.utils

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build
import android.view.Display
import android.view.WindowManager
import app.obvoto.shared.gestures.GalleryColumnDefaults

object FoldCoverColumns {
  const val COVER_COLUMNS = 3

  /** Built-in Samsung SM-F9 panel whose long side is at least twice its short side. */
  fun isCoverPanel(manufacturer: String, model: String, widthPx: Int, heightPx: Int, builtInDisplay: Boolean): Boolean {
    if (!manufacturer.equals("samsung", true) || !model.startsWith("SM-F9", true) || !builtInDisplay) return false
    val minSide = minOf(widthPx, heightPx)
    val maxSide = maxOf(widthPx, heightPx)
    // The toLong call keeps the doubling from overflowing Int. For example, 904x2316 passes
    // because 2316 is at least 1808, while 1812x2176 and any zero side fail.
    if (minSide <= 0 || maxSide < minSide.toLong() * 2) return false
    return true
  }

  /**
   * The early return leaves isCover directly, and any exception thrown while reading the display
   * yields false.
   */
  fun isCover(context: Context, viewDisplay: Display? = null): Boolean = runCatching {
    if (!Build.MANUFACTURER.equals("samsung", true) || !Build.MODEL.startsWith("SM-F9", true)) return false
    val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val display = viewDisplay ?: wm.defaultDisplay
    val internal = context.getSystemService(DisplayManager::class.java)?.getDisplay(Display.DEFAULT_DISPLAY)
    // A display counts as built-in when it has the default id or shares the default display's
    // name.
    val isBuiltIn = display.displayId == Display.DEFAULT_DISPLAY ||
        (internal != null && display.name == internal.name)
    val meta = display.mode
    isCoverPanel(Build.MANUFACTURER, Build.MODEL, meta.physicalWidth, meta.physicalHeight, isBuiltIn)
  }.getOrDefault(false)

  fun preset(manufacturer: String, model: String, widthPx: Int, heightPx: Int, builtInDisplay: Boolean, landscape: Boolean, fallback: Int): Int =
    if (manufacturer.equals("samsung", true) && model.startsWith("SM-F9", true) && builtInDisplay && widthPx > 0 && heightPx > 0) {
      // Matching built-in panels that are not tall enough get 6 columns. Every other device gets
      // fallback.
      if (isCoverPanel(manufacturer, model, widthPx, heightPx, true)) GalleryColumnDefaults.portraitOrLandscape(landscape) else 6
    } else fallback

  /**
   * Uses the same built-in test as isCover but always on the window manager's default display, and
   * any failure returns fallback.
   */
  fun defaultColumns(context: Context, landscape: Boolean, fallback: Int): Int = runCatching {
    val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val display = wm.defaultDisplay
    val internal = context.getSystemService(DisplayManager::class.java)?.getDisplay(Display.DEFAULT_DISPLAY)
    val isDefault = display.displayId == Display.DEFAULT_DISPLAY ||
        (internal != null && display.name == internal.name)
    val metrics = display.mode
    preset(Build.MANUFACTURER, Build.MODEL, metrics.physicalWidth, metrics.physicalHeight, isDefault, landscape, fallback)
  }.getOrDefault(fallback)

  fun columns(saved: Int, cover: Boolean, independent: Int? = null, forced: Int? = null): Int =
    independent ?: forced ?: if (cover) COVER_COLUMNS else saved
}
