/*
 * Lists the filter presets the editor offers, each tied to a display label and a FilterType. The
 * spatial flag decides whether PhotoColorFilter.applyToImage runs the preset as a per-pixel color
 * change or hands it to applySpatialPhotoFilter. The slider range comes from FilterAdjustments,
 * keyed by that FilterType.
 */
package app.obvoto.shared.editor

import app.iso.gk.utils.FilterAdjustments
import app.iso.gk.utils.FilterType
import app.obvoto.shared.screens.EditorFilterRange

enum class PhotoColorPreset(
    val label: String,
    internal val filterType: FilterType,
    val spatial: Boolean = false,
) {
    None("None", FilterType.NONE),
    Brightness("Brightness", FilterType.BRIGHTNESS),
    Contrast("Contrast", FilterType.CONTRAST),
    Saturation("Saturation", FilterType.SATURATION),
    Hue("Hue", FilterType.HUE),
    WhiteBalance("White balance", FilterType.WHITE_BALANCE),
    Gamma("Gamma", FilterType.GAMMA),
    Blur("Blur", FilterType.BLUR, true),
    Gray("Gray", FilterType.GRAY),
    Color("Color", FilterType.COLOR),
    FalseColor("False color", FilterType.FALSE_COLOR),
    Vignette("Vignette", FilterType.VIGNETTE, true),
    Invert("Invert", FilterType.INVERT),
    Pixelation("Pixel", FilterType.PIXELATION, true),
    Sepia("Sepia", FilterType.SEPIA),
    Sketch("Sketch", FilterType.SKETCH, true),
    Toon("Toon", FilterType.TOON, true),
    Swirl("Swirl", FilterType.SWIRL, true),
    Luminance("Luminance", FilterType.LUMINANCE),
    Crosshatch("Crosshatch", FilterType.CROSSHATCH, true),
    Sobel("Sobe", FilterType.SOBE, true),
    Halftone("Halftone", FilterType.HALFTONE, true),
    Kuwahara("Kuwahara", FilterType.KUWAHARA, true);

    /**
     * A getter, so FilterAdjustments is asked on every read; null means the preset has no slider
     * and its value is 0.
     */
    internal val control: EditorFilterRange? get() = FilterAdjustments.control(filterType)

    /**
     * Matches the constructor's default amount, so both ways of building a filter start at the
     * same value.
     */
    internal fun initialFilter(): PhotoColorFilter = PhotoColorFilter(this, control?.initial ?: 0f)
}
