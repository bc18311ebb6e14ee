/*
 * Single-item adapter whose only row is a ComposeView that renders the given composable content
 * inside SharedAndroidTheme.
 */
package app.iso.gk.ui.offcanvas

import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.ui.SharedAndroidTheme

internal class SharedResultRowAdapter(
    private val content: @Composable () -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount(): Int = 1
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val rowView = ComposeView(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            // The content is set once when the view is created. Compose recomposes on its own, so
            // binding has nothing to update.
            setContent {
                SharedAndroidTheme(this) { content() }
            }
        }
        // An anonymous holder is enough, since no child views are looked up.
        return object : RecyclerView.ViewHolder(rowView) {}
    }
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = Unit
}
