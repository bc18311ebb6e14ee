/*
 * Enumerates the filters that FilterAdjustments maps to slider ranges.
 */
package app.iso.gk.utils

enum class FilterType {
  NONE, CONTRAST, BRIGHTNESS, BLUR, GRAY, COLOR, VIGNETTE, INVERT,
  PIXELATION, SEPIA, SKETCH, TOON, SWIRL, GAMMA, SATURATION,
  LUMINANCE, HUE, CROSSHATCH, SOBE, FALSE_COLOR, HALFTONE,
  KUWAHARA, WHITE_BALANCE
}
