package app.iso.gk.ui.viewer

import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.iso.gk.R
import app.iso.gk.billing.ProAccess
import app.iso.gk.release.ReleaseCapabilities
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError
import com.google.android.libraries.ads.mobile.sdk.nativead.MediaView
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdLoader
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdLoaderCallback
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdRequest
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdView
import com.google.android.material.color.MaterialColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Halfway cover slot for a native advertisement. */
class MusicCoverNativeAd(
    private val activity: AppCompatActivity,
    private val frame: FrameLayout,
) {
    /**
     * Set while a load request is in flight, so that preload starts at most one request at a time;
     * every outcome of the request clears it.
     */
    private var loading = false
    private var closed = false
    private var loadedAt = 0L
    private var shownAt = 0L
    /**
     * Holds an ad that has loaded but has not yet been shown; show moves it into displayed.
     */
    private var cached: NativeAd? = null
    private var container: FrameLayout? = null
    private var view: NativeAdView? = null
    private var displayed: NativeAd? = null
    /**
     * Runs on the UI thread whenever the observed access changes; if ads are no longer enabled, it
     * removes the ad on screen and drops the cached one.
     */
    private val changed = { activity.runOnUiThread { if (!enabled) { dismiss(); cached?.destroy(); cached = null } } }
    /**
     * Registered when the object is built and released only by close.
     */
    private val observer = ProAccess.observe(changed)

    val showing get() = view != null
    val enabled get() = ReleaseCapabilities.adsSupported

    fun preload() {
        // Returns early when an ad is already cached, so at most one ad waits in reserve.
        if (closed || !enabled || loading || cached != null) return
        loading = true
        activity.lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) { NativeAdsSdk.initialize(activity) }
                // Checked again because close may have run, or ads may have been turned off, while
                // the SDK was initializing.
                if (closed || !enabled) { loading = false; return@launch }
                NativeAdLoader.load(
                    NativeAdRequest.Builder(
                        AdPlacement.MUSIC_PLAYER_COVER.unitId(),
                        listOf(NativeAd.NativeAdType.NATIVE),
                    ).build(),
                    object : NativeAdLoaderCallback {
                        override fun onNativeAdLoaded(ad: NativeAd) = activity.runOnUiThread {
                            loading = false
                            // Video ads are destroyed rather than cached, and so are ads that
                            // arrive after close or after the activity is destroyed.
                            if (closed || !enabled || activity.isDestroyed || ad.mediaContent?.hasVideoContent == true) { ad.destroy(); return@runOnUiThread }
                            // Any earlier cached ad is destroyed before it is replaced, so only
                            // one ad is held.
                            cached?.destroy(); cached = ad; loadedAt = SystemClock.elapsedRealtime()
                        }
                        // A failed load only clears the flag, so the next preload call tries
                        // again.
                        override fun onAdFailedToLoad(error: LoadAdError) = activity.runOnUiThread { loading = false }
                    },
                )
            } catch (e: Exception) { loading = false }
        }
    }

    fun show(): Boolean {
        if (closed || !enabled || showing) return false
        // 60 * 60_000 ms is one hour; a cached ad older than that is destroyed and show returns
        // false.
        if (SystemClock.elapsedRealtime() - loadedAt >= 60 * 60_000L) { cached?.destroy(); cached = null }
        val ad = cached ?: return false
        // The ad passes from cached to displayed, so preload can fetch the next ad while this one
        // is on screen.
        cached = null
        displayed = ad
        val shield = object : FrameLayout(activity) {
            override fun dispatchTouchEvent(event: MotionEvent): Boolean {
                // On a press, the shield asks its parent not to intercept the gesture, so taps on
                // the ad reach it; it allows interception again on release or cancel.
                if (event.actionMasked == MotionEvent.ACTION_DOWN) parent?.requestDisallowInterceptTouchEvent(true)
                val handled = super.dispatchTouchEvent(event)
                if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) parent?.requestDisallowInterceptTouchEvent(false)
                return handled
            }
        }
        val adView = NativeAdView(activity).also {
            shield.addView(it, FrameLayout.LayoutParams(-1, -1))
            it.setBackgroundColor(MaterialColors.getColor(View(activity), R.attr.colorSurfaceContainer))
        }
        val stack = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(8), dp(6), dp(8), dp(6))
            adView.addView(this, FrameLayout.LayoutParams(-1, -1))
            addView(label(NativeAdsSdk.label, 11f), LinearLayout.LayoutParams(-1, dp(24)))
        }
        // The media view is added only when the frame is at least 300dp tall; at density 2.75 that
        // is 825 px.
        val media = if (frame.height >= dp(300)) MediaView(activity).also {
            it.imageScaleType = ImageView.ScaleType.FIT_CENTER
        } else null
        // A height of 0 with weight 1 makes the media fill the space left by the fixed-height
        // rows.
        if (media != null) stack.addView(media, LinearLayout.LayoutParams(-1, 0, 1f))
        val identity = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
        val icon = ImageView(activity).apply {
            setImageDrawable(ad.icon?.drawable)
            if (ad.icon == null) visibility = View.GONE
        }
        identity.addView(icon, LinearLayout.LayoutParams(dp(32), dp(32)))
        val headline = label(ad.headline, 14f)
        identity.addView(headline, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(6) })
        // Without media, the icon and headline row takes the spare space instead.
        stack.addView(identity, LinearLayout.LayoutParams(-1, if (media == null) 0 else -2, if (media == null) 1f else 0f))
        val action = label(ad.callToAction, 13f).apply {
            gravity = Gravity.CENTER
            setTextColor(MaterialColors.getColor(this, R.attr.colorPrimary))
        }
        stack.addView(action, LinearLayout.LayoutParams(-1, dp(40)))
        adView.headlineView = headline
        adView.iconView = icon
        adView.callToActionView = action
        // The asset views are assigned before registration; media may be null here.
        adView.registerNativeAd(ad, media)
        view = adView
        container = shield.also { frame.addView(it, FrameLayout.LayoutParams(-1, -1)) }
        shownAt = SystemClock.elapsedRealtime()
        Log.d("MusicCoverAd", "Shown halfway cover ad")
        return true
    }

    /**
     * Converts dp to pixels and truncates, so 8dp at density 2.625 gives 21 px.
     */
    private fun dp(v: Int) = (v * activity.resources.displayMetrics.density).toInt()
    /**
     * Blank or null text hides the view, so missing ad assets take no space.
     */
    private fun label(text: String?, size: Float) = TextView(activity).apply { this.text = text; textSize = size; setTextColor(MaterialColors.getColor(this, R.attr.colorOnSurface)); maxLines = 2; if (text.isNullOrBlank()) visibility = View.GONE }

    /**
     * Removes the ad after it has been shown for 15 seconds, but not while the user is touching
     * it.
     */
    fun expire(touching: Boolean) { if (showing && !touching && SystemClock.elapsedRealtime() - shownAt >= 15_000L) dismiss() }
    /**
     * Removes the shield from the frame and destroys both the ad view and the shown ad.
     */
    fun dismiss() { container?.let { frame.removeView(it) }; container = null; view?.destroy(); view = null; displayed?.destroy(); displayed = null }
    /**
     * After this call the object cannot be used again: closed stops any further preload or show,
     * and the access observer is released.
     */
    fun close() { closed = true; observer.close(); dismiss(); cached?.destroy(); cached = null }
}
