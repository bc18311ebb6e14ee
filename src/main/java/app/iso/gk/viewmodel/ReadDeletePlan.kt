/*
 * Parses a deletion plan file into its contents by delegating to DuplicateDeletePlan.
 */
package app.iso.gk.viewmodel

import app.iso.gk.utils.DuplicateDeletePlan
import java.io.File

internal class ReadDeletePlan(private val plan: File) {
    fun run(): DuplicateDeletePlan.Contents {
        return DuplicateDeletePlan.read(plan)
    }
}
