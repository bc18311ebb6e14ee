package app.iso.gk.viewmodel

import app.iso.gk.utils.VideoSyncPoints

/**
 * Calcula el paso al keyframe siguiente o anterior; cualquier fallo
 * se convierte en null.
 */
internal class EditVideoViewModelKeyframeStep(
    private val path: String,
    private val current: Long,
    private val increase: Boolean,
    private val minimum: Long,
    private val maximum: Long,
    private val duration: Long
) : () -> Long? {
    /**
     * Any exception from VideoSyncPoints.step, cancellation included, becomes null, so callers
     * must read null as no step.
     */
    override fun invoke(): Long? = runCatching {
        VideoSyncPoints.step(path, current, increase, minimum, maximum, duration)
    }.getOrNull()
}
