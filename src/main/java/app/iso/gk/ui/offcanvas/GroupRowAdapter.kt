/*
 * Adapter for the horizontal row of entries inside a single duplicate group. Each card is an empty
 * vertical LinearLayout whose width depends on the group size and the available width. Binding and
 * clearing are handed to DuplicateFinderSheet. The outer group holder is checked first so that a
 * reused row never draws another group's entries.
 */
package app.iso.gk.ui.offcanvas

import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.utils.DuplicateCardLayout
import app.iso.gk.viewmodel.DuplicateFinderViewModel

internal class GroupRowAdapter(
    private val group: List<DuplicateFinderViewModel.Entry>,
    private val sheet: DuplicateFinderSheet,
    private val groupHolder: DuplicateFinderSheet.GroupHolder,
) : RecyclerView.Adapter<DuplicateFinderSheet.Holder>() {
    override fun getItemCount(): Int = group.size
    override fun onCreateViewHolder(parent: ViewGroup, type: Int): DuplicateFinderSheet.Holder {
        val context = parent.context
        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }
        // Before layout the parent width is 0, so the display width is used instead.
        val screenWidth = if (parent.width > 0) parent.width else context.resources.displayMetrics.widthPixels
        val screenDp = screenWidth / context.resources.displayMetrics.density
        val columns = DuplicateCardLayout.columns(screenDp.toInt())
        // Two-entry groups split the width after subtracting dp(24), clamped between dp(160) and
        // dp(280); for example, a width of 400 with dp(24) at 24 gives 188. Other groups divide
        // the width among the layout's columns, and coerceAtLeast(1) keeps the width positive.
        val cardWidth = if (group.size == 2) {
            ((screenWidth - sheet.dp(24)) / 2).coerceIn(sheet.dp(160), sheet.dp(280))
        } else {
            ((screenWidth - sheet.dp(8) * columns) / columns).coerceAtLeast(1)
        }
        card.layoutParams = RecyclerView.LayoutParams(
            cardWidth,
            RecyclerView.LayoutParams.WRAP_CONTENT,
        ).apply { marginEnd = sheet.dp(8) }
        return DuplicateFinderSheet.Holder(card)
    }
    override fun onViewRecycled(holder: DuplicateFinderSheet.Holder) {
        sheet.clearVersionCard(holder.column)
    }
    override fun onBindViewHolder(holder: DuplicateFinderSheet.Holder, position: Int) {
        // The card is cleared before the check below, so a skipped bind leaves it empty rather
        // than stale.
        sheet.clearVersionCard(holder.column)
        val currentGroupPosition = groupHolder.bindingAdapterPosition
        // The bind is skipped if the outer row has no position or now holds a different list; the
        // check uses identity, not equality.
        if (currentGroupPosition == RecyclerView.NO_POSITION ||
            sheet.groups.getOrNull(currentGroupPosition) !== group
        ) {
            return
        }
        sheet.bindVersion(holder.column, group, currentGroupPosition, group[position])
    }
}
