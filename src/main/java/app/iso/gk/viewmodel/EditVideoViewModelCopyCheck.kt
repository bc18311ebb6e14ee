package app.iso.gk.viewmodel

import java.io.File

/**
 * Usa el archivo original si es legible; si no, copia el vídeo a una ruta temporal.
 */
internal class EditVideoViewModelCopyCheck(private val model: EditVideoViewModel) {
    /**
     * The copy runs only when the path is null, not a file, or unreadable. The result is then the
     * copy's outcome.
     */
    operator fun invoke(): Boolean =
        model.sourceFilePath?.let { path -> File(path).isFile && File(path).canRead() } == true ||
            model.copyVideoToTempPath()
}
