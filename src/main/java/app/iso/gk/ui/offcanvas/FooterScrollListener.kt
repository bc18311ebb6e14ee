package app.iso.gk.ui.offcanvas

import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView

// Shows the footer when scrolling up or at the top, hides it when scrolling down.
internal class FooterScrollListener(
    private val footer: LinearLayout,
) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // Being at the top wins over a downward dy. A dy of 0 away from the top leaves visibility
        // as it was.
        if (dy < 0 || !recyclerView.canScrollVertically(-1)) {
            footer.visibility = View.VISIBLE
        } else if (dy > 0) {
            footer.visibility = View.GONE
        }
    }
}
