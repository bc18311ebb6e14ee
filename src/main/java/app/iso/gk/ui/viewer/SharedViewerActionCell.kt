/*
 * Copies this layout's visibility into Compose int state, so code that reads occupiesSpace inside
 * a composition recomposes whenever setVisibility is called.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

class SharedViewerActionCell
constructor(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {
        private val currentVisibility: MutableIntState? = mutableIntStateOf(visibility)

        val occupiesSpace: Boolean
                get() = currentVisibility?.intValue.let { it ?: visibility } != View.GONE

        override fun setVisibility(visibility: Int) {
                super.setVisibility(visibility)
                // Written after super so the state matches the View's visibility.
                currentVisibility?.intValue = visibility
        }
}
