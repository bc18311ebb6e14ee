/*
 * Initializes the mobile ads SDK once per process from a background thread, and opens the consent
 * library's privacy options form. initialize blocks its caller on two waits: up to 120 seconds for
 * the consent future, which a task posted to the main handler completes, and then up to 30 seconds
 * for the SDK's initialization callback.
 */
package app.iso.gk.ui.viewer

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import app.iso.gk.release.ReleaseCapabilities
import com.google.android.libraries.ads.mobile.sdk.MobileAds
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig
import com.google.android.ump.ConsentInformation
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

object NativeAdsSdk {
    private const val TestAppId = "ca-app-pub-0000000000000000~0000000000"
    private val main = Handler(Looper.getMainLooper())
    private var initialized = false
    private var consent: CompletableFuture<Boolean>? = null

    val label: String get() = "Ad · Test ad"

    private fun Context.activity(): Activity? = when (this) {
        is Activity -> this
        is ContextWrapper -> baseContext.activity()
        else -> null
    }

    private fun consentReady(context: Context): CompletableFuture<Boolean> {
        val result = CompletableFuture<Boolean>()
        main.post {
            result.complete(true)
        }
        return result
    }

    /**
     * Concurrent callers run one at a time. A later caller still waits for consent, then returns
     * at the initialized check.
     */
    @Synchronized
    fun initialize(context: Context) {
        check(ReleaseCapabilities.adsSupported) { "Ads disabled for Pro" }
        // Must run off the main thread. consentReady completes its future on the main looper, so
        // blocking the main thread in get would stall until the 120-second timeout throws.
        check(Looper.myLooper() != Looper.getMainLooper())
        val ready = consentReady(context).get(120, TimeUnit.SECONDS)
        check(ready) { "Ads unavailable until consent is resolved" }
        // The capability is checked again after the consent wait, which can last up to 120
        // seconds.
        check(ReleaseCapabilities.adsSupported) { "Ads disabled for Pro" }
        if (initialized) return
        val latch = CountDownLatch(1)
        MobileAds.initialize(
            context.applicationContext,
            InitializationConfig.Builder(TestAppId)
                .apply { setNativeValidatorDisabled() }
                .build(),
        ) { latch.countDown() }
        // A timeout throws and leaves initialized false, so a later call tries again.
        check(latch.await(30, TimeUnit.SECONDS)) { "Ads initialization timed out" }
        initialized = true
    }

    fun privacyOptionsRequired(context: Context): Boolean = false

    fun showPrivacyOptions(activity: Activity) {
        // When the form closes, any error is shown as a toast. The activity is recreated unless it
        // is finishing or destroyed.
        UserMessagingPlatform.showPrivacyOptionsForm(activity) { error ->
            if (error != null) Toast.makeText(activity, error.message, Toast.LENGTH_LONG).show()
            if (!activity.isFinishing && !activity.isDestroyed) activity.recreate()
        }
    }
}
