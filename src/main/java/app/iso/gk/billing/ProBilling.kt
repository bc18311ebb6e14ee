/*
 * Runs a Google Play Billing subscription for one product and base plan, and reports progress and
 * messages through a StateFlow of ProUiState. install sets up the billing client, a purchase
 * listener and an activity-resume hook, and each of these leads back to refresh. refresh connects
 * when needed, then queries subscription purchases and hands the result to refreshPurchases on the
 * main scope. buy fetches product details, picks the qualifying offer and launches the billing
 * flow. The flags connecting, checkout, restoringLease and busy act as shared guards: while any
 * one is set, refresh returns without doing anything.
 */
package app.iso.gk.billing

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

object ProBilling {
  const val PRODUCT = "obvoto_pro"
  const val BASE_PLAN = "monthly"

  /**
   * Main.immediate keeps flag and state updates on the main thread, and SupervisorJob stops one
   * failed child from cancelling later launches.
   */
  internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  internal val mutex = Mutex()
  internal val verifier = ProVerification()
  internal var leaseCache: ProLeaseCache? = null
  internal var application: Application? = null
  private var client: BillingClient? = null
  private var installed = false
  /**
   * buy sets checkout, and only the purchase listener or a failure branch in buy clears it, so
   * resume refreshes are suppressed while Google Play's sheet is open.
   */
  private var checkout = false
  internal var connecting = false
  /**
   * This flag blocks refresh until the cached lease has been read and published, so a purchase
   * query cannot race the restore.
   */
  internal var restoringLease = false

  internal val mutable = MutableStateFlow(ProUiState())
  val state: StateFlow<ProUiState> = mutable.asStateFlow()

  /**
   * This is fixed at false, so install stops after ProAccounts.install, and refresh and buy only
   * post their unavailable messages.
   */
  val available: Boolean get() = false

  fun install(app: Application) {
    // This guard makes install idempotent: a second call, even with a different Application,
    // changes nothing.
    if (installed) return
    installed = true
    application = app
    ProAccounts.install(app)
    if (!available) return
    restoringLease = true
    leaseCache = ProLeaseCache(app)
    // The lease is read on IO and published before the first refresh. refresh runs only after
    // restoringLease is cleared, because otherwise it would return early.
    scope.launch {
      val cached = withContext(Dispatchers.IO) { leaseCache?.read() }
      if (cached != null) ProAccess.publish(cached)
      restoringLease = false
      refresh()
    }
    // The purchases list is ignored: OK and ITEM_ALREADY_OWNED trigger a fresh query through
    // refresh. checkout and busy are cleared first because refresh returns early while either is
    // set.
    val handleResult: (BillingResult, List<Purchase>?) -> Unit = { result, _ ->
      scope.launch {
        checkout = false
        mutable.value = mutable.value.copy(busy = false)
        when (result.responseCode) {
          BillingClient.BillingResponseCode.OK,
          BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> refresh()
          BillingClient.BillingResponseCode.USER_CANCELED ->
            message("Purchase canceled. You have not been charged by this action.")
          else -> message("Purchase could not finish. Try again or Restore purchases.")
        }
      }
    }
    client = BillingClient.newBuilder(app)
      .setListener(handleResult)
      .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
      .enableAutoServiceReconnection()
      .build()
    // Re-check the subscription whenever an activity resumes while no checkout is running.
    app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
      override fun onActivityResumed(activity: Activity) { if (!checkout) refresh() }
      override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
      override fun onActivityStarted(activity: Activity) = Unit
      override fun onActivityPaused(activity: Activity) = Unit
      override fun onActivityStopped(activity: Activity) = Unit
      override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
      override fun onActivityDestroyed(activity: Activity) = Unit
    })
  }

  /**
   * Every message also clears busy, so posting one ends any in-progress state.
   */
  internal fun message(value: String) { mutable.value = mutable.value.copy(busy = false, message = value) }

  /**
   * This returns the message present right after refresh starts. Because the query finishes
   * asynchronously, that can be a progress text such as "Checking your subscription…" rather than
   * a final outcome.
   */
  internal suspend fun restoreSignedInPurchase(): String? = withContext(Dispatchers.Main.immediate) {
    refresh()
    mutable.value.message
  }

  fun refresh() {
    if (!available) {
      message("Google Play checkout is unavailable in this build. Sign in through Restore purchases to use an existing Pro account.")
      return
    }
    val googleClient = client ?: return
    // Refresh is single-flight: a call made while restoring, connecting, busy or checking out is
    // dropped, not queued.
    if (restoringLease || connecting || mutable.value.busy || checkout) return
    if (!googleClient.isReady) {
      connecting = true
      mutable.value = mutable.value.copy(busy = true, message = "Connecting to Google Play…")
      googleClient.startConnection(object : BillingClientStateListener {
        override fun onBillingSetupFinished(result: BillingResult) {
          connecting = false
          // After a successful setup, refresh runs again and now takes the ready branch. A failed
          // setup only clears busy and leaves the connecting text as the message.
          if (result.responseCode == BillingClient.BillingResponseCode.OK) refresh()
          else {
            mutable.value = mutable.value.copy(busy = false)
          }
        }
        override fun onBillingServiceDisconnected() {
          connecting = false
          mutable.value = mutable.value.copy(busy = false)
        }
      })
      return
    }
    // busy stays set here, and nothing later in refresh clears it. The callback hands off to
    // refreshPurchases on the main scope.
    mutable.value = mutable.value.copy(busy = true, message = "Checking your subscription…")
    googleClient.queryPurchasesAsync(
      QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
    ) { result, purchases ->
      scope.launch { refreshPurchases(result, purchases) }
    }
  }

  internal suspend fun publishVerified(grant: ProGrant) {
    ProAccess.publish(grant)
    // The grant is published before the cache write, so access is granted even if the write
    // throws. Write exceptions are swallowed.
    withContext(Dispatchers.IO) { try { leaseCache?.write(grant) } catch (_: Exception) {} }
  }

  private fun details(callback: (ProductDetails?, ProductDetails.SubscriptionOfferDetails?) -> Unit) {
    // The callback is always invoked, with nulls when there is no client or the response is not
    // OK, and it runs on the main scope.
    val googleClient = client ?: return callback(null, null)
    googleClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(listOf(
      QueryProductDetailsParams.Product.newBuilder()
        .setProductId(PRODUCT)
        .setProductType(BillingClient.ProductType.SUBS)
        .build()
    )).build()) { result, response ->
      scope.launch {
      val product = if (result.responseCode == BillingClient.BillingResponseCode.OK)
        response.productDetailsList.firstOrNull { it.productId == PRODUCT } else null
      // Only the plain monthly base plan with a single one-month phase qualifies.
      val offer = product?.subscriptionOfferDetails?.firstOrNull { o ->
        val phase = o.pricingPhases.pricingPhaseList
        // A monthly base plan with a free-trial phase has two phases and is skipped, and a
        // promotional offer has a non-null offerId and is skipped too.
        o.basePlanId == BASE_PLAN && o.offerId == null && phase.size == 1 &&
          phase.first().billingPeriod == "P1M"
      }
      callback(product, offer)
      }
    }
  }

  /**
   * price becomes null when no qualifying offer is found, which overwrites any earlier price.
   */
  internal fun loadPrice() {
    details { _, offer ->
      mutable.value = mutable.value.copy(
        price = offer?.pricingPhases?.pricingPhaseList?.firstOrNull()?.formattedPrice
      )
    }
  }

  fun buy(activity: Activity) {
    if (!available) { message("Purchases are not available yet."); return }
    if (checkout || mutable.value.busy) return
    val googleClient = client
    if (googleClient == null || !googleClient.isReady) { refresh(); return }
    if (ProAccounts.accountBinding.isBlank()) {
      message("Sign in through Restore purchases before buying, so your license can be linked across platforms.")
      return
    }
    // checkout and busy are set before the async lookup, so repeated taps return at the guard
    // above.
    checkout = true
    mutable.value = mutable.value.copy(busy = true, message = "Opening Google Play…")
    details { product, offer ->
      if (product == null || offer == null) {
        checkout = false
        message("The monthly plan is unavailable. Please try again later.")
        return@details
      }
      // The activity may have closed during the lookup, and checkout cannot be launched on a
      // finishing or destroyed activity.
      if (activity.isFinishing || activity.isDestroyed) {
        checkout = false
        message("The monthly plan is unavailable. Please try again later.")
        return@details
      }
      val result = client!!.launchBillingFlow(activity, BillingFlowParams.newBuilder()
        .setObfuscatedAccountId(ProAccounts.accountBinding)
        .setProductDetailsParamsList(listOf(
          BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(product)
            .setOfferToken(offer.offerToken)
            .build()
        )).build())
      // On OK, checkout and busy stay set until the purchase listener reports the outcome.
      if (result.responseCode != BillingClient.BillingResponseCode.OK) {
        checkout = false
        message("Google Play could not open checkout. Please try again.")
      }
    }
  }

}
