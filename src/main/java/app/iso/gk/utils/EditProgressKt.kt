/*
 * Shows the processing layout with a stage label. A null percent makes the bar indeterminate and
 * clears the text; otherwise the value is clamped to 0–99.
 */
@file:JvmName("EditProgressKt")

package app.iso.gk.utils

import androidx.core.view.isVisible
import app.iso.gk.databinding.LayoutProcessingBinding

fun LayoutProcessingBinding.showProgress(value: EditProgress) {
    root.isVisible = true
    txtStage.text = value.stage
    progressExport.isIndeterminate = value.percent == null
    txtPercent.text = value.percent?.coerceIn(0, 99)?.let { "$it%" }.orEmpty()
    value.percent?.let { progressExport.setProgressCompat(it.coerceIn(0, 99), true) }
}
