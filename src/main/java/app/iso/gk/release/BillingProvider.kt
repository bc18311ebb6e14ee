/*
 * Billing backends a policy can resolve to; NONE means no billing.
 */
package app.iso.gk.release

enum class BillingProvider {
    NONE,
    GOOGLE_PLAY,
}
