/*
 * Shows native ads as RecyclerView tiles in a grid, loading each ad off the main thread and
 * drawing it in one of three layouts. create() builds an empty padded frame, and bind() sizes it
 * and shows a loading label. bind() then initializes the SDK on a shared single-thread executor
 * and starts the load on the main thread. Each bind captures the holder's token and Holder.clear()
 * increments it, so a callback that arrives after the holder was recycled drops or destroys its
 * ad. Failed slots go into omitted and changed() tells the owner to lay out again. close()
 * releases the observer and every bound holder, and a later bind registers the observer again.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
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
import java.io.Closeable
import java.util.concurrent.Executors

/**
 * Native ad tiles drawn as though they were grid tiles.
 *
 * A fixed pool of holders gets recycled across positions, so every bind bumps
 * a token and any ad still in flight is discarded instead of being attached to
 * a tile that has moved on.
 */
class GridNativeAds(
    private val context: Context,
    private val placement: AdPlacement,
    private val changed: () -> Unit,
) {

    /**
     * Every result is posted here, so render(), fail() and all holder state are only touched on
     * the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Holders that currently own content; proChanged and close() walk a copy of this set because
     * recycle() removes from it while they iterate.
     */
    private val holders = mutableSetOf<Holder>()
    /** Slots whose ad failed to load. */
    val omitted = mutableSetOf<Int>()

    /**
     * Work is posted to the main handler so the teardown runs on the main thread whatever thread
     * delivers the notification. Clearing omitted lets previously failed slots try again once the
     * owner rebinds after changed().
     */
    private val proChanged: () -> Unit = {
        main.post {
            // Ads no longer allowed: tear down every bound tile.
            if (!enabled) holders.toList().forEach { recycle(it) }
            omitted.clear()
            changed()
        }
    }

    /** Registered again by a bind after close, for an owner that binds this instance anew. */
    private var proObserver: Closeable? = ProAccess.observe(proChanged)

    /**
     * Read on every access, so the async steps in bind() check the current value rather than the
     * one seen when the bind started.
     */
    val enabled: Boolean get() = ReleaseCapabilities.adsSupported

    /** A padded frame sized to the tile height; bind() fills it. */
    fun create(parent: ViewGroup): Holder {
        // The height is set here too, so the frame has tile size before bind() applies
        // GridAdTileSize.
        val root = FrameLayout(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                GridAdTileSize.pixels(parent.context),
            )
            setPadding(dp(2), dp(2), dp(2), dp(2))
        }
        return Holder(root)
    }

    /**
     * Truncates toward zero; at density 2.75, dp(2) is 5.5 and gives 5 pixels.
     */
    private fun dp(value: Int): Int =
        (value * context.resources.displayMetrics.density).toInt()

    /**
     * The layout flags choose the renderer: compact with horizontal gives the one-row band,
     * compact alone gives the small tile, and neither gives the full tile with media. twoColumns
     * only affects the one-row band.
     */
    fun bind(holder: Holder, slot: Int, compact: Boolean = false, rowHeight: Int = 0, horizontal: Boolean = false, twoColumns: Boolean = false) {
        // Registers the observer again if close() released it earlier.
        proObserver = proObserver ?: ProAccess.observe(proChanged)
        // A holder bound while ads are disabled is cleared and stays empty.
        if (!enabled) { recycle(holder); return }
        // Already showing this slot (and nothing changed): do not recycle and reload.
        if (holder.slot == slot && holder.compact == compact && holder.rowHeight == rowHeight && holder.horizontal == horizontal && holder.twoColumns == twoColumns) return
        // Clearing first increments the token, which invalidates any load in flight. The token
        // captured below is the new one, so only this bind's callbacks match it.
        recycle(holder)
        holders.add(holder)
        holder.slot = slot
        holder.compact = compact
        holder.rowHeight = rowHeight
        holder.horizontal = horizontal
        holder.twoColumns = twoColumns
        val token = holder.token

        // RecyclerView.LayoutParams are margin params, so this also gives the frame its one-dp
        // margins. The compact branch then replaces the height; with the default rowHeight of 0
        // the band gets zero height.
        GridAdTileSize.apply(holder.root)
        if (compact) {
            // Compact bands take the row's height instead of the tile height.
            holder.root.layoutParams = holder.root.layoutParams.apply { height = rowHeight }
        }
        // A throwaway View is used only to resolve the theme attribute against this context.
        holder.root.setBackgroundColor(
            MaterialColors.getColor(View(context), app.iso.gk.R.attr.colorSurfaceContainer)
        )
        // The placeholder stays until render() removes all views or clear() empties the frame.
        holder.root.addView(TextView(context).apply {
            text = "Ad · Loading"
            setTextColor(MaterialColors.getColor(this, app.iso.gk.R.attr.colorOnSurfaceVariant))
            textSize = 12f
            setPadding(dp(8), dp(8), dp(32), dp(8))
        })

        // The single shared thread runs SDK initialization serially, off the main thread. The load
        // itself is then started from the main handler.
        loader.execute {
            try {
                NativeAdsSdk.initialize(context)
                main.post {
                    // Initialization can finish after the holder was rebound or ads were disabled;
                    // in that case no request is made.
                    if (holder.token != token || !enabled) return@post
                    try {
                        // The ad unit comes from the placement given to the constructor, so every
                        // tile of one instance requests the same unit.
                        NativeAdLoader.load(
                            NativeAdRequest.Builder(placement.unitId(), listOf(NativeAd.NativeAdType.NATIVE)).build(),
                            object : NativeAdLoaderCallback {
                                override fun onNativeAdLoaded(nativeAd: NativeAd) {
                                    main.post {
                                        // A stale ad is destroyed here because nothing else holds
                                        // a reference to it.
                                        if (holder.token != token || !enabled) {
                                            nativeAd.destroy()
                                            return@post
                                        }
                                        // Compact bands show no media, so a video ad is
                                        // declined and its slot omitted.
                                        if (holder.compact && nativeAd.mediaContent?.hasVideoContent == true) {
                                            // The ad is destroyed before fail(), so clear() finds
                                            // holder.ad still null and does not destroy it twice.
                                            nativeAd.destroy()
                                            fail(holder, token, slot)
                                            return@post
                                        }
                                        // Keeping the ad on the holder lets clear() destroy it
                                        // when the tile is recycled.
                                        holder.ad = nativeAd
                                        render(holder, nativeAd)
                                    }
                                }

                                override fun onAdFailedToLoad(adError: LoadAdError) {
                                    // The failure is posted to the main thread because fail()
                                    // mutates views and shared sets.
                                    main.post { fail(holder, token, slot) }
                                }
                            },
                        )
                    } catch (_: Exception) {
                        // Covers exceptions thrown synchronously while building or starting the
                        // request.
                        fail(holder, token, slot)
                    }
                }
            } catch (_: Exception) {
                // Covers exceptions thrown by SDK initialization on the loader thread.
                main.post { fail(holder, token, slot) }
            }
        }
    }

    /**
     * The token check ignores failures from an outdated bind. recycle() then increments the token,
     * so later callbacks from the same load are ignored too.
     */
    private fun fail(holder: Holder, token: Int, slot: Int) {
        if (holder.token != token) return
        recycle(holder)
        omitted.add(slot)
        changed()
    }

    private fun render(holder: Holder, ad: NativeAd) {
        // Removes the loading label before any layout is built.
        holder.root.removeAllViews()
        if (holder.compact) {
            if (holder.horizontal) renderCompact(holder, ad) else renderCompactTile(holder, ad)
            return
        }
        // Kept on the holder so clear() can destroy the ad view.
        val native = NativeAdView(context).also { holder.native = it }
        holder.root.addView(native, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(4), dp(6), dp(4), dp(6))
        }
        native.addView(column, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        column.addView(renderText(NativeAdsSdk.label, 11f), LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(24)))
        // Fit the creative rather than crop it.
        val media = MediaView(context).apply {
            imageScaleType = ImageView.ScaleType.FIT_CENTER
            minimumHeight = dp(120)
        }
        // With zero height and weight 1, the media view takes whatever height the fixed rows
        // leave, but never less than its 120 dp minimum.
        column.addView(media, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        val icon = ImageView(context).apply {
            // An ad without an icon hides the slot rather than leaving a blank 32 dp square.
            setImageDrawable(ad.icon?.drawable)
            if (ad.icon == null) visibility = View.GONE
        }
        column.addView(icon, LinearLayout.LayoutParams(dp(32), dp(32)))
        val headline = renderText(ad.headline, 13f)
        column.addView(headline)
        val advertiser = renderText(ad.advertiser, 11f)
        column.addView(advertiser)
        val action = Button(context).apply {
            text = ad.callToAction
            textSize = 12f
            isAllCaps = false
            minimumWidth = 0
            setPadding(dp(4), 0, dp(4), 0)
        }
        column.addView(action, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // The asset views are assigned before registerNativeAd so the SDK can find them when it
        // registers the ad.
        native.headlineView = headline
        native.iconView = icon
        native.advertiserView = advertiser
        native.callToActionView = action
        native.registerNativeAd(ad, media)
    }

    /**
     * Null or blank values hide the view, so missing assets take no space in the column.
     */
    private fun renderText(value: String?, size: Float) = TextView(context).apply {
        text = value
        textSize = size
        setTextColor(MaterialColors.getColor(this, app.iso.gk.R.attr.colorOnSurface))
        if (value.isNullOrBlank()) visibility = View.GONE
    }

    /** Compact vertical tile: label, icon, shortened headline and call-to-action, no media. */
    private fun renderCompactTile(holder: Holder, ad: NativeAd) {
        // Same structure as the full tile, but with a fixed-height label, a smaller icon and no
        // media view.
        val native = NativeAdView(context).also { holder.native = it }
        holder.root.addView(native, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(4), 0, dp(4), 0)
        }
        native.addView(column, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        column.addView(TextView(context).apply {
            text = "Ad"
            textSize = 10f
            setTextColor(MaterialColors.getColor(this, app.iso.gk.R.attr.colorOnSurface))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(18)))
        val icon = ImageView(context).apply {
            setImageDrawable(ad.icon?.drawable)
            if (ad.icon == null) visibility = View.GONE
        }
        column.addView(icon, LinearLayout.LayoutParams(dp(28), dp(28)))
        val headline = TextView(context).apply {
            // A 30-character headline becomes its first 25 characters plus an ellipsis, 26
            // characters in all; a headline of 25 or fewer is left unchanged.
            text = ad.headline?.let { if (it.length > 25) it.take(25) + "…" else it }
            textSize = 12f
            setTextColor(MaterialColors.getColor(this, app.iso.gk.R.attr.colorOnSurface))
        }
        // The headline takes the height left between the icon and the fixed 28 dp action row.
        column.addView(headline, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        val action = TextView(context).apply {
            text = ad.callToAction
            textSize = 11f
            setTextColor(MaterialColors.getColor(this, app.iso.gk.R.attr.colorPrimary))
            gravity = Gravity.CENTER
        }
        column.addView(action, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(28)))

        native.headlineView = headline
        native.iconView = icon
        native.callToActionView = action
        // No media view is registered, which matches this layout having none.
        native.registerNativeAd(ad, null)
    }

    /** Compact one-row ad: icon, headline and call-to-action side by side, no media. */
    private fun renderCompact(holder: Holder, ad: NativeAd) {
        val native = NativeAdView(context).also { holder.native = it }
        holder.root.addView(native, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(6), 0, dp(6), 0)
        }
        native.addView(column, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        column.addView(TextView(context).apply {
            text = NativeAdsSdk.label
            textSize = 10f
            setTextColor(MaterialColors.getColor(this, app.iso.gk.R.attr.colorOnSurface))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(18)))

        val row = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
        }
        column.addView(row, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        val icon = ImageView(context).apply {
            setImageDrawable(ad.icon?.drawable)
            if (ad.icon == null) visibility = View.GONE
        }
        row.addView(icon, LinearLayout.LayoutParams(dp(28), dp(28)).apply { marginEnd = dp(8) })
        val headline = TextView(context).apply {
            text = ad.headline
            textSize = 12f
            setTextColor(MaterialColors.getColor(this, app.iso.gk.R.attr.colorOnSurface))
        }
        // The headline takes the space the call-to-action leaves.
        row.addView(headline, LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val action = TextView(context).apply {
            text = ad.callToAction
            textSize = 12f
            setTextColor(MaterialColors.getColor(this, app.iso.gk.R.attr.colorPrimary))
            gravity = Gravity.CENTER
            setPadding(dp(8), 0, dp(8), 0)
        }
        // In two columns the width left after the icon and its margin is split 1 to 0.8, so the
        // action gets about 44 percent of it. Otherwise the action is fixed at 112 dp and the
        // headline takes the rest.
        row.addView(action,
            if (holder.twoColumns) LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.8f)
            else LinearLayout.LayoutParams(dp(112), ViewGroup.LayoutParams.MATCH_PARENT))

        native.headlineView = headline
        native.iconView = icon
        native.callToActionView = action
        native.registerNativeAd(ad, null)
    }

    /**
     * Also usable by the owner, for example when a view is recycled, to release a holder's ad and
     * views.
     */
    fun recycle(holder: Holder) {
        holders.remove(holder)
        holder.clear()
    }

    /**
     * After close() the instance can still be bound; bind() registers the observer again.
     */
    fun close() {
        proObserver?.close()
        proObserver = null
        holders.toList().forEach { recycle(it) }
        omitted.clear()
    }

    /**
     * The layout fields record the last bind's settings so bind() can skip an identical rebind.
     */
    class Holder(val root: FrameLayout) : RecyclerView.ViewHolder(root) {
        /**
         * -1 marks an unbound holder, so the next bind with any other slot goes ahead.
         */
        var slot: Int = -1
        /**
         * Counts clears; callbacks compare it with the value captured at bind time.
         */
        var token: Int = 0
        var ad: NativeAd? = null
        var native: NativeAdView? = null
        var compact: Boolean = false
        var horizontal: Boolean = false
        var rowHeight: Int = 0
        var twoColumns: Boolean = false

        fun clear() {
            // Incremented first so that any callback posted after this point sees a mismatch. Only
            // slot is reset; the layout flags remain, but slot -1 already defeats the skip check
            // in bind().
            token++
            native?.destroy()
            native = null
            ad?.destroy()
            ad = null
            root.removeAllViews()
            slot = -1
        }
    }

    companion object {
        /**
         * Lives in the companion object, so every instance queues its initialization work on the
         * same thread.
         */
        private val loader = Executors.newSingleThreadExecutor()
        /** RecyclerView view type for ad tiles. */
        const val VIEW_TYPE = 192841
    }
}
