/*
 * Base activity that routes preferences, screen launches, touch and key input, and appearance
 * changes through shared helpers before the platform handles them. Key events go first to the
 * volume-key handler, then to keyboard navigation, and reach the default dispatch only when
 * neither consumes them. Dialog fragments get the same chain because their window callback is
 * wrapped when they resume. The appearance signature recorded in onCreate is compared on resume: a
 * mismatch recreates the activity, while a match lets the pending profile notice show after
 * resume. Update checks run on each resume, pending updates show when the window gains focus, and
 * the controller is closed in onDestroy.
 */
package app.iso.gk.ui

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Window
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LiveData
import app.iso.gk.release.PlayUpdateController
import app.iso.gk.sync.QuickTapNfc
import app.iso.gk.ui.offcanvas.ProfileSwitchNotice
import app.iso.gk.utils.AppAppearance
import app.iso.gk.utils.BackupGuardedPreferences
import app.iso.gk.utils.BackupReadOnly
import app.iso.gk.utils.KeyboardNavigation
import app.iso.gk.utils.ViewerPlaybackSettings

abstract class ThemedActivity : AppCompatActivity() {
    private val appUpdates = PlayUpdateController(this)
    val availableAppUpdate: LiveData<Boolean> get() = appUpdates.availableUpdate
    fun reopenAppUpdate() = appUpdates.reopenAvailableUpdate()
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Only gaining focus triggers this; losing focus does nothing.
        if (hasFocus) appUpdates.showPending()
    }
    override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
        BackupGuardedPreferences.wrap(this, super.getSharedPreferences(name, mode))
    override fun startActivityForResult(intent: Intent, requestCode: Int, options: android.os.Bundle?) {
        // When blocked, the method returns without starting anything, so no result arrives for
        // requestCode.
        if (BackupReadOnly.editScreen(intent.component?.className.orEmpty())
            && !BackupReadOnly.allow(this)) return
        super.startActivityForResult(intent, requestCode, options)
    }
    private val keyboard = KeyboardNavigation()
    /**
     * Stays empty until onCreate records the signature; onResume and onPostResume compare against
     * it to detect appearance changes.
     */
    private var appliedAppearance = ""
    /**
     * Subclasses override this to take media keys during keyboard navigation; the default false
     * leaves them unhandled.
     */
    protected open fun keyboardMedia(key: Int) = false
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Only the first down event of a gesture is reported, using screen coordinates, so
        // keyboard navigation learns where touch input happened.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            val decor = window.decorView
            keyboard.touched(decor, event.rawX.toInt(), event.rawY.toInt())
        }
        return super.dispatchTouchEvent(event)
    }
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (ViewerPlaybackSettings.volumeKey(this, event)) return true
        // Back requests from keyboard navigation go through the back-pressed dispatcher, so
        // registered back callbacks still run.
        if (keyboard.dispatch(window.decorView, currentFocus, event, ::keyboardMedia) { onBackPressedDispatcher.onBackPressed() }) return true
        return super.dispatchKeyEvent(event)
    }

    // Wraps a dialog window's callback so keyboard navigation also works inside dialogs.
    private class KeyboardDialogCallback(
        private val wrapped: Window.Callback,
        private val window: Window,
        private val activity: ThemedActivity,
        private val close: () -> Unit,
    ) : Window.Callback by wrapped {
        /**
         * Built with true, unlike the activity's own navigator, and dispatch is given a media
         * handler that returns false, so keyboardMedia is never consulted inside dialogs.
         */
        private val keys = KeyboardNavigation(true)
        override fun dispatchKeyEvent(event: KeyEvent): Boolean {
            if (ViewerPlaybackSettings.volumeKey(activity, event)) return true
            if (keys.dispatch(window.decorView, window.currentFocus, event, { false }, close)) return true
            return wrapped.dispatchKeyEvent(event)
        }
    }

    /**
     * This runs before onCreate, so the wrapped context is in place before any views are created.
     */
    override fun attachBaseContext(newBase: android.content.Context) =
        super.attachBaseContext(AppAppearance.wrap(newBase))
    open fun quickTapSource() = QuickTapNfc.paneSource(this)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BackupReadOnly.track(this, true)
        AppAppearance.applyToActivity(this)
        appliedAppearance = AppAppearance.signature(this)
        supportFragmentManager.registerFragmentLifecycleCallbacks(
            object : FragmentManager.FragmentLifecycleCallbacks() {
                override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
                    // Only resumed dialog fragments with a live dialog window are handled; all
                    // others return early.
                    val sheet = f as? DialogFragment ?: return
                    val dialog = sheet.dialog ?: return
                    val current = dialog.window ?: return
                    // Guards against wrapping twice, because a fragment resumes again after every
                    // pause.
                    if (current.callback is KeyboardDialogCallback) return
                    val wrapped = current.callback ?: return
                    current.callback = KeyboardDialogCallback(wrapped, current, this@ThemedActivity) {
                        // The close action cancels only cancelable dialogs; otherwise it does
                        // nothing.
                        if (sheet.isCancelable) dialog.cancel()
                    }
                }
            }, true)
    }
    /**
     * Ending tracking here pairs with the true passed in onCreate.
     */
    override fun onDestroy() { appUpdates.close(); BackupReadOnly.track(this, false); super.onDestroy() }
    override fun onPostResume() { super.onPostResume()
        if (appliedAppearance == AppAppearance.signature(this)) ProfileSwitchNotice.showPending(this) }
    override fun onResume() { super.onResume()
        appUpdates.check()
        // Checked on every resume, so an edit screen that is already open closes once editing
        // stops being allowed; the early return skips the appearance check.
        if (BackupReadOnly.editScreen(javaClass.name) && !BackupReadOnly.allow(this)) { finish(); return }
        // The isFinishing check avoids recreating an activity that is already closing.
        if (appliedAppearance != AppAppearance.signature(this) && !isFinishing) {
            appliedAppearance = AppAppearance.signature(this); recreate()
        }
    }
}
