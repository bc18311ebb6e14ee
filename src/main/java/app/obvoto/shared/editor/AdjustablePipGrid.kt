/*
 * Models a picture-in-picture canvas with two optional side regions (group -1 on the left, -2 on
 * the right) and up to three center rows (groups 0 to 2), assigns media items to those groups and
 * turns weights into pixel rectangles. cells() splits the canvas by column and row weights,
 * slots() divides each cell among its items by the splits weights, and rectangles() fits each item
 * inside its slot with scale and pan. Overlay mode skips the grid and places every item on the
 * whole canvas. Edits that change group membership call normalizeSplits so each center row keeps
 * one weight per item.
 */
package app.obvoto.shared.editor

import kotlin.math.ceil
import kotlin.math.roundToInt

/** Picture-in-picture layout model. */
class AdjustablePipGrid {
    var overlayMode = false
    var portrait = false
    var tallCenters = false
    var canvasHeightScale = 1f
    /**
     * Only a real change of orientation resets the canvas height scale.
     */
    fun setOrientation(value: Boolean) {
        if (value == portrait) return
        portrait = value
        canvasHeightScale = 1f
    }
    var leftVisible = true
    var rightVisible = true
    // Left, center, and right width weights; 3:4:3 by default.
    var columns = mutableListOf(0.3f, 0.4f, 0.3f)

    /** Ordered center rows; left/right are height-only regions. */
    val rows = linkedMapOf(0 to 1f, 1 to 1f, 2 to 1f)
    /** Width weights of the cells in each center row. */
    val splits = mutableMapOf<Int, List<Float>>()
    val items = mutableListOf<GridMedia>()
    var leftHeight = 1f
    var rightHeight = 1f

    fun canPlace(id: Long, group: Int) = group in cells(100, 100).keys

    /**
     * If another item already holds the target group, the two swap groups. Returns false for an
     * unknown id or a group the layout lacks.
     */
    fun move(id: Long, group: Int): Boolean {
        val item = items.firstOrNull { it.id == id } ?: return false
        if (!canPlace(id, group)) return false
        val old = item.group
        val occupant = items.firstOrNull { it.id != id && it.group == group }
        occupant?.group = old
        item.group = group
        normalizeSplits()
        return true
    }

    /**
     * Returns the first group in cells() order (left, right, then center rows) that holds no item,
     * or null.
     */
    fun freeGroup(): Int? = cells(100, 100).keys.firstOrNull { cell -> items.none { it.group == cell } }

    fun arrangeInitial() {
        if (overlayMode) return
        // Candidate order is left, right, then center rows in key order. Items past the number of
        // cells get no group here.
        val cells = listOfNotNull(if (leftVisible) -1 else null, if (rightVisible) -2 else null) + rows.keys
        val visible = items.take(cells.size)
        val available = cells.toMutableList()
        val initialAssigned = mutableSetOf<Long>()
        // With mixed orientations, portrait shots go to the side regions and the others to center rows.
        if (visible.any { it.height > it.width } && visible.any { it.width >= it.height }) {
            visible.forEach { item ->
                val group = available.firstOrNull { if (item.height > item.width) it < 0 else it >= 0 }
                if (group != null) {
                    item.group = group
                    initialAssigned += item.id
                    available -= group
                }
            }
        }
        visible.filter { it.id !in initialAssigned }.forEach { item -> item.group = available.removeAt(0) }
        normalizeSplits()
    }

    fun normalizeSplits() {
        rows.keys.forEach { group ->
            val count = items.count { it.group == group }
            // Any change in a row's item count replaces its weights with equal ones, so a row
            // going from 2 to 3 items becomes [1, 1, 1].
            if (splits[group]?.size != count) splits[group] = List(count) { 1f }
        }
    }

    fun removeRow(row: Int) {
        rows.remove(row)
        items.removeAll { it.group == row }
        splits.remove(row)
    }

    fun removeRegion(group: Int) {
        when (group) {
            -1 -> leftVisible = false
            -2 -> rightVisible = false
            else -> return removeRow(group)
        }
        items.removeAll { it.group == group }
    }

    fun setCenterRows(count: Int, tall: Boolean = false): Boolean {
        // Tall mode allows at most 2 center groups, and other modes allow 3. The call is refused
        // if the center items outnumber the new count, because each one gets its own row, numbered
        // 0, 1, and so on in list order.
        if (count !in 1..(if (tall) 2 else 3) || items.count { it.group >= 0 } > count) return false
        tallCenters = tall
        rows.clear(); splits.clear()
        repeat(count) { rows[it] = 1f }
        items.filter { it.group >= 0 }.forEachIndexed { index, item -> item.group = index }
        normalizeSplits(); return true
    }

    fun addCenterRow() = rows.size < (if (tallCenters) 2 else 3) && restoreRow()
    fun restoreRow(): Boolean {
        // Reuses the lowest missing key from 0 to 2. The map is rebuilt in key order so cells()
        // lays the rows out in order.
        val group = (0..2).firstOrNull { it !in rows } ?: return false
        rows[group] = 1f
        val sorted = rows.entries.sortedBy { it.key }.associate { it.key to it.value }
        rows.clear(); rows.putAll(sorted)
        return true
    }

    fun cells(width: Int, height: Int): Map<Int, PipRect> {
        // Hidden sides and an empty row set weigh zero. The 0.01 floor keeps the total from being
        // zero in a division.
        val weights = listOf(if (leftVisible) columns[0] else 0f, if (rows.isNotEmpty()) columns[1] else 0f, if (rightVisible) columns[2] else 0f)
        val total = weights.sum().coerceAtLeast(.01f)
        // Dividing by 2 and multiplying by 2 rounds down to even pixels. At width 1920 with
        // weights 0.3, 0.4, 0.3, left is 576, center is 768 and right gets the remaining 576. With
        // the right region hidden, center takes 1344.
        val left = ((width * weights[0] / total).toInt() / 2 * 2)
        val center = if (weights[2] == 0f) width - left else ((width * weights[1] / total).toInt() / 2 * 2)
        val out = linkedMapOf<Int, PipRect>()
        if (leftVisible) out[-1] = PipRect(0, 0, left, (height * leftHeight).roundToInt())
        if (rightVisible) out[-2] = PipRect(left + center, 0, width - left - center, (height * rightHeight).roundToInt())
        val rowTotal = rows.values.sum().coerceAtLeast(.01f)
        var y = 0
        // In tall mode the center groups become full-height columns side by side. The last column
        // absorbs the rounding remainder.
        if (tallCenters) {
            var x = left
            rows.entries.forEachIndexed { i, (group, weight) ->
                val w = if (i == rows.size - 1) left + center - x else (center * weight / rowTotal).toInt() / 2 * 2
                out[group] = PipRect(x, 0, w, height); x += w
            }
        } else {
            rows.entries.forEachIndexed { i, (group, rowWeight) ->
                val h = if (i == rows.size - 1) height - y else (height * rowWeight / rowTotal).toInt() / 2 * 2
                out[group] = PipRect(left, y, center, h); y += h
            }
        }
        return out
    }

    fun slots(width: Int, height: Int): Map<Long, PipRect> {
        if (overlayMode) return overlayRectangles(width, height)
        normalizeSplits()
        val out = mutableMapOf<Long, PipRect>()
        cells(width, height).forEach { (group, cell) ->
            val members = items.filter { it.group == group }
            val weights = if (group < 0) listOf(1f) else splits[group].orEmpty()
            val total = weights.sum().coerceAtLeast(.01f)
            var x = cell.x
            members.forEachIndexed { i, item ->
                val w = if (i == members.lastIndex) cell.x + cell.width - x else (cell.width * weights[i] / total).toInt() / 2 * 2
                out[item.id] = PipRect(x, cell.y, w, cell.height); x += w
            }
        }
        return out
    }

    fun rectangles(width: Int, height: Int): Map<Long, PipRect> {
        if (overlayMode) return overlayRectangles(width, height)
        val slots = slots(width, height)
        return items.mapNotNull { item ->
            val slot = slots[item.id] ?: return@mapNotNull null
            // Scales the item to fit within the slot, then by a clamped size factor. A 1920x1080
            // item in a 768x360 slot gets min(0.4, 0.333), which gives 640x360.
            val fitScale = minOf(slot.width.toFloat() / item.displayWidth,
                slot.height.toFloat() / item.displayHeight) * item.fraction.coerceIn(0.25f, 8f)
            val w = (item.displayWidth * fitScale / 2f).roundToInt().coerceAtLeast(1) * 2
            val h = (item.displayHeight * fitScale / 2f).roundToInt().coerceAtLeast(1) * 2
            // The item is centered in its slot, then shifted by pan as a fraction of the slot's
            // size, so it can extend past the slot.
            item.id to PipRect(slot.x + (slot.width - w) / 2 + (item.panX * slot.width).roundToInt(),
                slot.y + (slot.height - h) / 2 + (item.panY * slot.height).roundToInt(), w, h)
        }.toMap()
    }

    private fun overlayRectangles(width: Int, height: Int): Map<Long, PipRect> = items.associate { item ->
        val fit = minOf(width.toFloat() / item.displayWidth, height.toFloat() / item.displayHeight) * item.fraction.coerceIn(0.1f, 8f)
        val w = (item.displayWidth * fit / 2f).roundToInt().coerceAtLeast(1) * 2
        val h = (item.displayHeight * fit / 2f).roundToInt().coerceAtLeast(1) * 2
        item.id to PipRect((width - w) / 2 + (item.panX * width).roundToInt(),
            (height - h) / 2 + (item.panY * height).roundToInt(), w, h)
    }

    /**
     * Returns the group under the point, or null. The right and bottom edges are excluded, so a
     * shared edge belongs to the cell that starts there.
     */
    fun hit(x: Float, y: Float, width: Int, height: Int) =
        cells(width, height).entries.firstOrNull { (_, c) -> x >= c.x && x < c.x + c.width && y >= c.y && y < c.y + c.height }?.key

    fun outputSize(): Pair<Int, Int> {
        // The source size is the larger of the height and the width times 9/16, defaulting to
        // 1080, with a floor of 240.
        val source = (items.maxOfOrNull { maxOf(it.height, it.width * 9 / 16) } ?: 1080).coerceAtLeast(240)
        // Size is a whole multiple of an even 16:9 (or 9:16 in portrait) step.
        val unit = if (portrait) 16 else 9
        // In landscape, a source of 1080 gives ceil(1080 / 18) = 60 and a 1920x1080 canvas. In
        // portrait it gives 34, which yields 612x1088.
        val minimumCell = ceil(source / (unit * 2.0)).toInt()
        val minimumWidth = if (portrait) minimumCell * 18 else minimumCell * 32
        val minimumHeight = if (portrait) minimumCell * 32 else minimumCell * 18
        val heightScale = canvasHeightScale.coerceIn(.5f, 3f)
        // Only the height is scaled, clamped to 0.5 to 3 and kept even. A scale of 1.5 turns 1080
        // into 1620.
        val resultHeight = (minimumHeight * heightScale / 2).roundToInt().coerceAtLeast(1) * 2
        return minimumWidth to resultHeight
    }
}
