/*
 * Starts a delayed automatic transition on the root, so the next layout changes (such as a grid
 * column change) animate, while children of Compose views are left out.
 */
package app.iso.gk.ui.custom

import android.view.ViewGroup
import androidx.compose.ui.platform.AbstractComposeView
import androidx.transition.AutoTransition
import androidx.transition.TransitionManager

fun beginGridColumnTransition(root: ViewGroup) {
    val transition = AutoTransition().apply {
        excludeChildren(AbstractComposeView::class.java, true)
    }
    TransitionManager.beginDelayedTransition(root, transition)
}
