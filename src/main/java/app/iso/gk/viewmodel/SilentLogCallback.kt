package app.iso.gk.viewmodel

import com.arthenica.ffmpegkit.Log
import com.arthenica.ffmpegkit.LogCallback

/**
 * Descarta los logs de FFmpeg.
 */
internal object SilentLogCallback : LogCallback {
    /**
     * Every FFmpeg log entry is dropped without being read.
     */
    override fun apply(log: Log) = Unit
}
