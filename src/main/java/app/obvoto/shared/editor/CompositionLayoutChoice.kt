/*
 * Layout menu choices, each with a display label. applyTo changes the grid and returns whether
 * anything changed. AddMedia and Audio leave the grid alone and return false.
 */
package app.obvoto.shared.editor

enum class CompositionLayoutChoice(val label: String) {
    LargeCenter("One large center spot"),
    StackedCenters("Three stacked center spots"),
    TallCenters("Two tall center spots"),
    RestoreLeft("Restore left"),
    RestoreRight("Restore right"),
    AddMedia("Add media"),
    Audio("Composition audio");

    fun applyTo(grid: AdjustablePipGrid): Boolean = when (this) {
        LargeCenter -> grid.setCenterRows(1, true)
        StackedCenters -> grid.setCenterRows(3)
        TallCenters -> grid.setCenterRows(2, true)
        // Restore choices only set a visibility flag, so they always report success.
        RestoreLeft -> {
            grid.leftVisible = true
            true
        }
        RestoreRight -> {
            grid.rightVisible = true
            true
        }
        AddMedia, Audio -> false
    }
}
