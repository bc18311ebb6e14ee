/*
 * Returns the fragment it was built with, unchanged, on each call.
 */
package app.iso.gk.ui.viewer

import androidx.fragment.app.Fragment

private class FragmentProducer(
    private val fragment: Fragment
) : () -> Fragment {
    override fun invoke(): Fragment {
        return fragment
    }
}
