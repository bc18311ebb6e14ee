/*
 * Handles back navigation while the viewer's multi-select mode is on. install registers a back
 * callback that finishes the activity when App.viewerMultiSelectActive is set, and otherwise steps
 * aside for one dispatch. mouse turns a mouse back-button event into the same dispatch.
 */
package app.iso.gk.utils

import android.view.MotionEvent
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import app.iso.gk.main.App

object ViewerSelectionBack {

    fun install(activity: AppCompatActivity) {
        activity.onBackPressedDispatcher.addCallback(activity, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (App.viewerMultiSelectActive) {
                    activity.finish()
                } else {
                    // Disabling this callback for the re-dispatch lets the next callback or the
                    // default back handling run instead of recursing here, and finally re-enables
                    // it even if that throws.
                    isEnabled = false
                    try {
                        activity.onBackPressedDispatcher.onBackPressed()
                    } finally {
                        isEnabled = true
                    }
                }
            }
        })
    }

    fun mouse(activity: AppCompatActivity, event: MotionEvent): Boolean {
        if (!App.viewerMultiSelectActive) return false
        val button = event.actionButton
        if (event.actionMasked !in
            listOf(MotionEvent.ACTION_BUTTON_PRESS, MotionEvent.ACTION_BUTTON_RELEASE) ||
            button != MotionEvent.BUTTON_BACK
        ) return false
        // Both press and release are consumed, but only the press dispatches back, so one click
        // yields one back action.
        if (event.actionMasked == MotionEvent.ACTION_BUTTON_PRESS) {
            activity.onBackPressedDispatcher.onBackPressed()
        }
        return true
    }
}
