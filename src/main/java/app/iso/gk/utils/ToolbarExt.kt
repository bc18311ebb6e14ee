/*
 * Sets a collapsing toolbar's layout height, converted through px.
 */
package app.iso.gk.utils

import com.google.android.material.appbar.CollapsingToolbarLayout

fun CollapsingToolbarLayout.setLayoutHeight(newHeight: Int = 256) {
    layoutParams.height = newHeight.px
}
