/*
 * Builds a composition plan from the grid and optional audio id, then hands its arguments for the
 * output path and its duration to EditCommandExport, returning that call's Boolean result.
 */
package app.iso.gk.ui.edit

import app.iso.gk.utils.EditCommandExport
import app.obvoto.shared.editor.AdjustablePipGrid
import app.obvoto.shared.editor.CompositionExport
import java.io.File

/**
 * Renders a grid composition into the output file through EditCommandExport.
 */
object GridCompositionExport {
    suspend fun run(
        grid: AdjustablePipGrid,
        output: File,
        audioId: Long?,
        progress: (Int) -> Unit,
    ): Boolean {
        val plan = CompositionExport.from(grid, audioId)
        return EditCommandExport.run(plan.arguments(output.path), plan.durationMs, progress)
    }
}
