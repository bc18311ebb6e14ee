/*
 * Asks the user, one request at a time, whether to accept an incoming Quick Share from an
 * unverified device, and reports the decision through the request's future. Every state change
 * runs on the main looper: request() and close() post their work there, and the lifecycle
 * callbacks track the resumed activity through a weak reference. A pending request raises a
 * notification and, when a resumed and unlocked activity allows it, a bottom banner; valid() is
 * polled every second. finish() is the single exit: it clears the banner and notification and
 * completes with true only if every access check still passes.
 */
package app.iso.gk.sync

import android.app.Activity
import android.app.Application
import android.app.KeyguardManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.NotificationCompat
import app.iso.gk.R
import app.iso.gk.ui.QuickSendActivity
import app.iso.gk.utils.AppLock
import app.iso.gk.utils.BottomBannerStack
import app.iso.gk.utils.CompletionBannerView
import app.iso.gk.utils.ProfileSecurity
import com.google.android.material.color.MaterialColors
import java.lang.ref.WeakReference
import java.util.concurrent.CompletableFuture

object NearbyShareConsent : Application.ActivityLifecycleCallbacks {
    /**
     * valid is checked on arrival, once a second while pending, and again at decision time. A
     * CompletableFuture keeps only its first completion, so later complete calls on answer change
     * nothing.
     */
    class Request(
        val id: String,
        val name: String,
        val count: Int,
        val comparison: String,
        val valid: () -> Boolean
    ) {
        val answer = CompletableFuture<Boolean>()
    }

    /**
     * Notification id, used both when posting and when finish() cancels.
     */
    private const val notification = 47_862
    private val main = Handler(Looper.getMainLooper())
    /**
     * Non-null while a request awaits an answer. Any other request that arrives in the meantime is
     * refused at once.
     */
    private var current: Request? = null
    /**
     * Non-null only while a banner is attached. show() checks it so it never attaches a second
     * one.
     */
    private var banner: BottomBannerStack.Handle? = null
    /**
     * The reference is weak so that a paused activity is not retained. onActivityPaused clears it.
     */
    private var foreground = WeakReference<Activity>(null)
    /**
     * install() must run before request() or close(), or reading this lateinit field throws.
     */
    private lateinit var application: Application

    fun install(a: Application) {
        application = a
        a.registerActivityLifecycleCallbacks(this)
    }

    fun request(r: Request) {
        main.post {
            // A request is refused with false if another one is already pending or if it is
            // invalid on arrival.
            if (current != null || !r.valid()) {
                r.answer.complete(false)
                return@post
            }
            current = r
            val manager = application.getSystemService(NotificationManager::class.java)
            // Creating a channel whose id already exists leaves the user's settings in place, so
            // doing this for every request is allowed.
            manager.createNotificationChannel(
                NotificationChannel(
                    "nearby_share_requests",
                    "Nearby share requests",
                    NotificationManager.IMPORTANCE_DEFAULT
                )
            )
            // SINGLE_TOP delivers the tap to an existing QuickSendActivity on top instead of
            // stacking another one.
            val open = Intent(
                application,
                QuickSendActivity::class.java
            ).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            val pending = PendingIntent.getActivity(
                application,
                47_862,
                open,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            // Any exception from notify is discarded, so the banner and polling still start. The
            // notification disappears after 120 s, but the request stays pending until a tap,
            // close() or valid() ending it.
            runCatching {
                manager.notify(
                    notification,
                    NotificationCompat.Builder(application, "nearby_share_requests")
                        .setSmallIcon(R.drawable.ic_share)
                        .setContentTitle("Incoming Quick Share")
                        .setContentText(
                            "Unverified device: ${r.name}. Open to compare the transfer code before accepting ${r.count} files."
                        )
                        .setContentIntent(pending)
                        .setAutoCancel(true)
                        .setTimeoutAfter(120_000L)
                        .build()
                )
            }
            // If no eligible activity is resumed now, nothing is shown, and onActivityResumed
            // tries again later.
            show()
            // Polls every 1000 ms until this request stops being current. An invalid result
            // declines through finish, which also cancels the notification.
            fun check() {
                if (current !== r) return
                if (!r.valid()) finish(r, false) else main.postDelayed(
                    { check() },
                    1_000L
                )
            }
            check()
        }
    }

    /**
     * Declines and tears down a pending request. For any other request it only completes false,
     * which does nothing if the request was already answered.
     */
    fun close(r: Request) {
        main.post {
            if (current === r) finish(r, false) else r.answer.complete(false)
        }
    }

    private fun finish(request: Request, accept: Boolean) {
        // Ignores stale or repeated calls, such as a second tap after the request was answered.
        if (current !== request) return
        val activity = foreground.get()
        // A tap on Accept alone is not enough. For example, if the device locks or the activity
        // starts finishing before the tap is handled, allowed is false. A missing KeyguardManager
        // also yields false.
        val allowed = accept &&
            request.valid() &&
            activity != null &&
            AppLock.canAccess(activity) &&
            !ProfileSecurity.requiresActive(activity) &&
            !activity.isFinishing &&
            !activity.isDestroyed &&
            activity.getSystemService(KeyguardManager::class.java)?.isDeviceLocked == false
        // State is cleared before completing, because non-async dependents of answer run on this
        // thread and may call request() again.
        current = null
        banner?.dismiss()
        banner = null
        application.getSystemService(NotificationManager::class.java).cancel(notification)
        request.answer.complete(allowed)
    }

    private fun show() {
        val request = current ?: return
        val activity = foreground.get() ?: return
        if (banner != null ||
            activity.isFinishing ||
            activity.isDestroyed ||
            !AppLock.canAccess(activity) ||
            ProfileSecurity.requiresActive(activity) ||
            activity.getSystemService(KeyguardManager::class.java)?.isDeviceLocked != false
        ) return
        banner = BottomBannerStack.attach(activity, createView(activity, request), 100)
    }

    /**
     * Depends on CompletionBannerView tagging "banner.symbol" and "banner.action", and on the
     * action's parent sitting inside the body LinearLayout.
     */
    internal fun createView(activity: Activity, request: Request): LinearLayout {
        val root = CompletionBannerView.create(
            activity,
            "Incoming Quick Share",
            "${request.count} files · compare ${request.comparison} with the sending screen. Accept only if both codes match. The device name is not verified.",
            "Accept",
            { finish(request, true) },
            { finish(request, false) },
            12,
            deviceName = "Unverified device: ${request.name}",
            featureIcon = R.drawable.ic_share
        ) as LinearLayout
        root.findViewWithTag<TextView>("banner.symbol").apply {
            text = "↓"
            contentDescription = "Incoming Quick Share"
        }
        // The accept action moves out of the header into a row shared with "Decline".
        val accept = root.findViewWithTag<View>("banner.action")
        val header = accept.parent as LinearLayout
        header.removeView(accept)
        val body = header.parent as LinearLayout
        // The buttons are equal-weight halves, each 48 dp tall. For example, at a density of 2.75
        // that is (48 × 2.75).toInt() = 132 px.
        val actions = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            tag = "nearby.consent.actions"
            addView(
                accept,
                LinearLayout.LayoutParams(
                    0,
                    (48 * activity.resources.displayMetrics.density).toInt(),
                    1f
                )
            )
            val decline = TextView(activity).apply {
                text = "Decline"
                isFocusable = true
                gravity = Gravity.CENTER
                setTextColor(
                    MaterialColors.getColor(
                        root,
                        R.attr.colorPrimary
                    )
                )
                setOnClickListener { finish(request, false) }
            }
            addView(
                decline,
                LinearLayout.LayoutParams(
                    0,
                    (48 * activity.resources.displayMetrics.density).toInt(),
                    1f
                )
            )
        }
        // Places the action row directly below the header.
        body.addView(
            actions,
            body.indexOfChild(header) + 1,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )
        return root
    }

    override fun onActivityCreated(a: Activity, b: Bundle?) = Unit
    override fun onActivityStarted(a: Activity) = Unit
    override fun onActivityStopped(a: Activity) = Unit
    override fun onActivitySaveInstanceState(a: Activity, b: Bundle) = Unit
    override fun onActivityDestroyed(a: Activity) = Unit
    /**
     * The newly resumed activity becomes the host, and a pending request's banner is attached to
     * it.
     */
    override fun onActivityResumed(a: Activity) {
        foreground = WeakReference(a)
        show()
    }

    override fun onActivityPaused(a: Activity) {
        // The identity check stops a late pause from clearing a newer foreground. The banner is
        // dismissed, but the request stays pending for the next resume.
        if (foreground.get() === a) {
            foreground.clear()
            banner?.dismiss()
            banner = null
        }
    }
}
