/*
 * Supplies fixed choice lists and builds a new ArrayList on every read: palette colours copied
 * from EditorColorPalette.defaults, 34 sticker drawable ids, and 23 filters. Each filter pairs an
 * image transformation with a display name and a FilterType. Each property is a getter with no
 * backing field, so nothing is cached. A caller may sort, add to or remove from its list without
 * changing what the next caller receives. Display names are literal strings rather than string
 * resources, so they are not localised.
 */
package app.iso.gk.utils

import android.graphics.PointF

import app.iso.gk.R
import app.iso.gk.model.Filter

import jp.co.cyberagent.android.gpuimage.filter.GPUImageCrosshatchFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageDirectionalSobelEdgeDetectionFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFalseColorFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGammaFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHalftoneFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHueFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageKuwaharaFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLuminanceThresholdFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageWhiteBalanceFilter
import jp.wasabeef.glide.transformations.BlurTransformation
import jp.wasabeef.glide.transformations.ColorFilterTransformation
import jp.wasabeef.glide.transformations.GrayscaleTransformation
import jp.wasabeef.glide.transformations.gpu.BrightnessFilterTransformation
import jp.wasabeef.glide.transformations.gpu.ContrastFilterTransformation
import jp.wasabeef.glide.transformations.gpu.GPUFilterTransformation
import jp.wasabeef.glide.transformations.gpu.InvertFilterTransformation
import jp.wasabeef.glide.transformations.gpu.PixelationFilterTransformation
import jp.wasabeef.glide.transformations.gpu.SepiaFilterTransformation
import jp.wasabeef.glide.transformations.gpu.SketchFilterTransformation
import jp.wasabeef.glide.transformations.gpu.SwirlFilterTransformation
import jp.wasabeef.glide.transformations.gpu.ToonFilterTransformation
import jp.wasabeef.glide.transformations.gpu.VignetteFilterTransformation

object Data {
    /**
     * ArrayList(...) copies the elements, so edits to the returned list never reach
     * EditorColorPalette.defaults.
     */
    val colors: ArrayList<Int>
        get() = ArrayList(EditorColorPalette.defaults)

    /**
     * Entries run from sticker_0 through sticker_33 in that order. Adding a sticker needs both its
     * drawable and a line here, because these ids are listed by hand.
     */
    val stickers: ArrayList<Int>
        get() {
            return arrayListOf(R.drawable.sticker_0,
                R.drawable.sticker_1,
                R.drawable.sticker_2,
                R.drawable.sticker_3,
                R.drawable.sticker_4,
                R.drawable.sticker_5,
                R.drawable.sticker_6,
                R.drawable.sticker_7,
                R.drawable.sticker_8,
                R.drawable.sticker_9,
                R.drawable.sticker_10,
                R.drawable.sticker_11,
                R.drawable.sticker_12,
                R.drawable.sticker_13,
                R.drawable.sticker_14,
                R.drawable.sticker_15,
                R.drawable.sticker_16,
                R.drawable.sticker_17,
                R.drawable.sticker_18,
                R.drawable.sticker_19,
                R.drawable.sticker_20,
                R.drawable.sticker_21,
                R.drawable.sticker_22,
                R.drawable.sticker_23,
                R.drawable.sticker_24,
                R.drawable.sticker_25,
                R.drawable.sticker_26,
                R.drawable.sticker_27,
                R.drawable.sticker_28,
                R.drawable.sticker_29,
                R.drawable.sticker_30,
                R.drawable.sticker_31,
                R.drawable.sticker_32,
                R.drawable.sticker_33)
        }

    /**
     * Each read builds fresh transformation objects as well as a fresh list, so Filter instances
     * from different reads are distinct objects. The NONE entry holds null instead of a
     * transformation, so code that applies a Filter has to handle that null.
     */
    val filters: ArrayList<Filter>
        get() {
            // Strengths are fixed per entry. For example, BlurTransformation(10, 3) takes radius
            // then sampling, and Swirl centres on PointF(0.5f, 0.5f), the middle of the image in
            // normalised coordinates. Wasabeef provides its own wrappers for some effects, such as
            // brightness and sepia. GPUImage filters that have no such wrapper are passed through
            // GPUFilterTransformation.
            return arrayListOf(
                Filter(null, "None", FilterType.NONE),
                Filter(BrightnessFilterTransformation(0.3f), "Brightness", FilterType.BRIGHTNESS),
                Filter(ContrastFilterTransformation(2.0f), "Contrast", FilterType.CONTRAST),
                Filter(GPUFilterTransformation(GPUImageSaturationFilter(2.0f)), "Saturation", FilterType.SATURATION),
                Filter(GPUFilterTransformation(GPUImageHueFilter(55.0f)), "Hue", FilterType.HUE),
                Filter(GPUFilterTransformation(GPUImageWhiteBalanceFilter(2500f, 0f)), "White balance", FilterType.WHITE_BALANCE),
                Filter(GPUFilterTransformation(GPUImageGammaFilter(0.3f)), "Gamma", FilterType.GAMMA),
                Filter(BlurTransformation(10, 3), "Blur", FilterType.BLUR),
                Filter(GrayscaleTransformation(), "Gray", FilterType.GRAY),
                Filter(ColorFilterTransformation(0x50FF0000), "Color", FilterType.COLOR),
                Filter(GPUFilterTransformation(GPUImageFalseColorFilter()), "False color", FilterType.FALSE_COLOR),
                Filter(VignetteFilterTransformation(), "Vignette", FilterType.VIGNETTE),
                Filter(InvertFilterTransformation(), "Invert", FilterType.INVERT),
                Filter(PixelationFilterTransformation(15.0f), "Pixel", FilterType.PIXELATION),
                Filter(SepiaFilterTransformation(2.5f), "Sepia", FilterType.SEPIA),
                Filter(SketchFilterTransformation(), "Sketch", FilterType.SKETCH),
                Filter(ToonFilterTransformation(0.2f, 15.0f), "Toon", FilterType.TOON),
                Filter(SwirlFilterTransformation(0.35f, 0.175f, PointF(0.5f, 0.5f)), "Swirl", FilterType.SWIRL),
                Filter(GPUFilterTransformation(GPUImageLuminanceThresholdFilter(0.4f)), "Luminance", FilterType.LUMINANCE),
                Filter(GPUFilterTransformation(GPUImageCrosshatchFilter(0.02f, 0.003f)), "Crosshatch", FilterType.CROSSHATCH),
                Filter(GPUFilterTransformation(GPUImageDirectionalSobelEdgeDetectionFilter()), "Sobe", FilterType.SOBE),
                Filter(GPUFilterTransformation(GPUImageHalftoneFilter(0.03f)), "Halftone", FilterType.HALFTONE),
                Filter(GPUFilterTransformation(GPUImageKuwaharaFilter(3)), "Kuwahara", FilterType.KUWAHARA)
            )
        }
}
