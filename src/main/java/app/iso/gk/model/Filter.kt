/*
 * Pairs an optional Glide bitmap transformation with a display name and filter type.
 */
package app.iso.gk.model

import android.graphics.Bitmap
import app.iso.gk.utils.FilterType
import com.bumptech.glide.load.Transformation

data class Filter(val transformation: Transformation<Bitmap>?, val name: String, val filterType: FilterType)
