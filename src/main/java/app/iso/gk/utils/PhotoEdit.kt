/*
 * Maps a FilterType and a single float to a Glide bitmap Transformation. Most filters come from
 * the wasabeef transformations, and the rest wrap a GPUImage filter in GPUFilterTransformation.
 * The same value drives different parameters depending on the filter.
 */
package app.iso.gk.utils

import android.graphics.Bitmap
import android.graphics.PointF
import com.bumptech.glide.load.Transformation
import jp.co.cyberagent.android.gpuimage.filter.GPUImageCrosshatchFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFalseColorFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGammaFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHalftoneFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHueFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageKuwaharaFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLuminanceThresholdFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageWhiteBalanceFilter
import jp.wasabeef.glide.transformations.BlurTransformation
import jp.wasabeef.glide.transformations.gpu.BrightnessFilterTransformation
import jp.wasabeef.glide.transformations.gpu.ContrastFilterTransformation
import jp.wasabeef.glide.transformations.gpu.GPUFilterTransformation
import jp.wasabeef.glide.transformations.gpu.PixelationFilterTransformation
import jp.wasabeef.glide.transformations.gpu.SepiaFilterTransformation
import jp.wasabeef.glide.transformations.gpu.SwirlFilterTransformation
import jp.wasabeef.glide.transformations.gpu.ToonFilterTransformation
import jp.wasabeef.glide.transformations.gpu.VignetteFilterTransformation

object PhotoEdit {
    /**
     * Get transformation from FilterType and value.
     *
     * @param value value for filter
     * @param filterType FilterType
     * @return Transformation
     */
    fun getTransformation(value: Float, filterType: FilterType): Transformation<Bitmap> {
        return when (filterType) {
            FilterType.CONTRAST -> ContrastFilterTransformation(value)
            FilterType.BRIGHTNESS -> BrightnessFilterTransformation(value)
            // The radius is truncated toward zero, so 2.9 blurs with radius 2.
            FilterType.BLUR -> BlurTransformation(value.toInt())
            // The vignette is centred, black, and ends at value and starts 0.75 before it; for
            // example, value 1.0 gives start 0.25 and end 1.0.
            FilterType.VIGNETTE -> VignetteFilterTransformation(
                PointF(0.5f, 0.5f), floatArrayOf(0.0f, 0.0f, 0.0f),
                value - 0.75f, value
            )
            FilterType.PIXELATION -> PixelationFilterTransformation(value)
            FilterType.SEPIA -> SepiaFilterTransformation(value)
            // The threshold stays fixed at 0.2, and value sets the number of quantization levels.
            FilterType.TOON -> ToonFilterTransformation(0.2f, value)
            // Value is the swirl radius and half of it is the angle; for example, 1.0 gives radius
            // 1.0 and angle 0.5, centred in the image.
            FilterType.SWIRL -> SwirlFilterTransformation(value, value * 0.5f, PointF(0.5f, 0.5f))
            FilterType.GAMMA -> GPUFilterTransformation(GPUImageGammaFilter(value))
            FilterType.SATURATION -> GPUFilterTransformation(GPUImageSaturationFilter(value))
            FilterType.LUMINANCE -> GPUFilterTransformation(GPUImageLuminanceThresholdFilter(value))
            FilterType.HUE -> GPUFilterTransformation(GPUImageHueFilter(value))
            // Value sets the hatch spacing, and the line width is fixed at 0.003.
            FilterType.CROSSHATCH -> GPUFilterTransformation(GPUImageCrosshatchFilter(value, 0.003f))
            // The first colour is (0, 0, value / 2) and the second is (value, 0, 0); for example,
            // value 1.0 gives dark blue and full red.
            FilterType.FALSE_COLOR -> GPUFilterTransformation(
                GPUImageFalseColorFilter(
                    0.0f, 0.0f,
                    value / 2,
                    value,
                    0.0f, 0.0f
                )
            )
            FilterType.HALFTONE -> GPUFilterTransformation(GPUImageHalftoneFilter(value))
            // The radius is truncated toward zero, as with blur.
            FilterType.KUWAHARA -> GPUFilterTransformation(GPUImageKuwaharaFilter(value.toInt()))
            // Value is the temperature, and the tint is held at 0.
            FilterType.WHITE_BALANCE -> GPUFilterTransformation(GPUImageWhiteBalanceFilter(value, 0f))
            else -> GPUFilterTransformation(GPUImageFilter())
        }
    }
}
