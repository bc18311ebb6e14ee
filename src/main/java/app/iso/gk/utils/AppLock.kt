/*
 * Gates the app's activities behind an unlock screen by listening to every activity lifecycle
 * event once install has registered it. Paused or started activities get a full-screen overlay,
 * and resuming a locked activity launches AppUnlockActivity once, optionally for the active
 * profile. A successful setAuthenticated sets the shared unlocked flag, and resumed activities
 * then drop their overlays. When the count of started activities falls to zero outside a
 * configuration change, unlocked, opening and the profile session are all cleared, so the next
 * start locks again.
 */
package app.iso.gk.utils

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import app.iso.gk.R
import app.iso.gk.ui.AppLockSetupDialog
import app.iso.gk.ui.AppUnlockActivity
import app.iso.gk.ui.MainActivity
import app.iso.gk.widgets.WidgetUpdates
import com.google.android.material.color.MaterialColors
import java.io.File
import java.util.WeakHashMap

object AppLock : Application.ActivityLifecycleCallbacks {
    /**
     * Both the read of the saved enabled flag and the preference commit in setAuthenticated pass
     * through this guard.
     */
    private val persistence = SecurityPreferenceWriteGuard()

    /**
     * Tracks started minus stopped activities; reaching zero is taken as the app leaving the
     * foreground.
     */
    private var started = 0
    private var unlocked = false
    /**
     * Set while an unlock screen launch is pending, so several resumes launch only one
     * AppUnlockActivity.
     */
    private var opening = false
    /**
     * Keeps the setup dialog from being posted twice before the first post runs.
     */
    private var offering = false
    /**
     * Maps each covered activity to its overlay view; weak keys let destroyed activities be
     * collected, and presence of a key means the activity is covered.
     */
    private val covers = WeakHashMap<Activity, View>()

    fun enabled(c: Context): Boolean {
        val saved = c.getSharedPreferences("app_security", Context.MODE_PRIVATE).getBoolean("enabled", false)
        return persistence.enabled(saved)
    }

    /**
     * Access needs the lock off or unlocked, and the active profile not requiring unlock; with the
     * lock on and unlocked false the result is false either way.
     */
    fun canAccess(c: Context): Boolean =
        (!enabled(c) || unlocked) && !ProfileSecurity.requiresActive(c)

    /**
     * The modes "enable" and "disable" first persist the setting; if that commit fails it returns
     * false and stays locked, and any other mode only unlocks.
     */
    fun setAuthenticated(c: Context, mode: String): Boolean {
        if (mode == "enable" || mode == "disable") {
            // Cleared before the write, so a failed commit leaves the app locked.
            unlocked = false
            val saved = persistence.commit {
                c.getSharedPreferences("app_security", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("enabled", mode == "enable")
                    .putBoolean("offered", true)
                    .commit()
            }
            if (!saved) {
                // Resetting opening lets the next resume launch the unlock screen again.
                opening = false
                return false
            }
        }
        if (mode == "enable" || mode == "disable") WidgetUpdates.allChanged(c)
        val profile = GalleryProfiles.active(c).id
        // Grants the active profile's session only when it uses device security.
        if (ProfileSecurity.device(c, profile)) ProfileSecurity.grant(c, profile)
        unlocked = true
        opening = false
        covers.keys.toList().forEach { it.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) }
        return true
    }

    fun install(app: Application) {
        app.registerActivityLifecycleCallbacks(this)
        // Removes leftover thumbnail caches from external storage in the background.
        Thread {
            // externalCacheDirs can contain null entries for volumes that are not available, hence
            // filterNotNull.
            app.externalCacheDirs.filterNotNull()
                .forEach { File(it, "obvoto_thumbnails").deleteRecursively() }
        }.start()
    }

    private fun cover(activity: Activity) {
        // Skips the unlock screen itself, and skips when neither the app lock nor the active
        // profile's security is enabled.
        if (activity is AppUnlockActivity || !enabled(activity) && !ProfileSecurity.activeEnabled(activity)) return
        // An already covered activity keeps its single overlay, so pause followed by start never
        // stacks views.
        if (covers[activity] != null) return
        // The themed wrapper lets MaterialColors resolve the surface and on-surface attributes.
        val view = TextView(ContextThemeWrapper(activity, R.style.AppTheme)).apply {
            text = if (ProfileSecurity.requiresActive(activity)) "Profile locked" else "obvoTo locked"
            textSize = 22f
            gravity = Gravity.CENTER
            setTextColor(MaterialColors.getColor(this, R.attr.colorOnSurface))
            setBackgroundColor(MaterialColors.getColor(this, R.attr.colorSurface))
            // Being clickable and focusable, the overlay takes the touches and focus meant for the
            // content beneath it.
            isClickable = true
            isFocusable = true
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        }
        activity.window.decorView.let { (it as ViewGroup).addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)) }
        // Hiding the content view as well keeps the activity's own views from showing through.
        activity.findViewById<View>(android.R.id.content)?.visibility = View.INVISIBLE
        covers[activity] = view
    }

    private fun uncover(activity: Activity) {
        // Visibility is restored only if an overlay was actually removed.
        covers.remove(activity)?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            activity.findViewById<View>(android.R.id.content)?.visibility = View.VISIBLE
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    override fun onActivityStarted(activity: Activity) {
        started += 1
        // Covers on start as well as resume, so a relocked activity is hidden before it resumes.
        if ((enabled(activity) && !unlocked) || ProfileSecurity.requiresActive(activity)) cover(activity)
    }
    override fun onActivityResumed(activity: Activity) {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        when {
            // The unlock screen clears opening when it resumes, so a locked activity resumed after
            // it can launch it again.
            activity is AppUnlockActivity -> opening = false
            enabled(activity) && !unlocked -> {
                cover(activity)
                if (!opening) {
                    opening = true
                    activity.startActivity(Intent(activity, AppUnlockActivity::class.java))
                }
            }
            ProfileSecurity.requiresActive(activity) -> {
                cover(activity)
                if (!opening) {
                    opening = true
                    // The extras mark this as a profile unlock for the active profile id rather
                    // than an app unlock.
                    activity.startActivity(
                        Intent(activity, AppUnlockActivity::class.java)
                            .putExtra("profile", GalleryProfiles.active(activity).id)
                            .putExtra("profileGuard", true)
                    )
                }
            }
            else -> {
                // Access is allowed here, so any overlay comes off.
                uncover(activity)
                // The setup offer appears only on MainActivity, with the lock off and never
                // offered before.
                if (activity is MainActivity && !enabled(activity) && !offering &&
                    !activity.getSharedPreferences("app_security", Context.MODE_PRIVATE).getBoolean("offered", false)
                ) {
                    offering = true
                    // Posting defers the dialog until after the resume, and the activity is
                    // checked again because it may have finished in between.
                    activity.window.decorView.post {
                        if (activity.isFinishing || activity.isDestroyed) {
                            offering = false
                            return@post
                        }
                        offering = false
                        val manager = activity.supportFragmentManager
                        // A fragment shown after state is saved would throw, and the tag check
                        // stops a second copy.
                        if (!manager.isStateSaved && manager.findFragmentByTag("app-lock-setup") == null)
                            AppLockSetupDialog().show(manager, "app-lock-setup")
                    }
                }
            }
        }
    }
    /**
     * Covering on pause puts the overlay in place before the activity leaves the screen.
     */
    override fun onActivityPaused(activity: Activity) = cover(activity)
    override fun onActivityStopped(activity: Activity) {
        // Clamped at zero so an unmatched stop cannot make the count negative.
        started = (started - 1).coerceAtLeast(0)
        // Example: the only started activity stops, 1 becomes 0 and everything relocks, unless it
        // is stopping for a rotation or other configuration change.
        if (started == 0 && !activity.isChangingConfigurations) {
            unlocked = false
            opening = false
            ProfileSecurity.clearSession()
        }
    }
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    /**
     * The overlay view goes away with the activity, so only the map entry needs dropping.
     */
    override fun onActivityDestroyed(activity: Activity) { covers.remove(activity) }
}
