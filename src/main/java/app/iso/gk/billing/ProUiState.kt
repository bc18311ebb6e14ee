/*
 * Checkout screen state, defaulting to idle, no price, checkout unavailable.
 */
package app.iso.gk.billing

data class ProUiState(
    val busy: Boolean = false,
    val price: String? = null,
    val message: String = "Google Play checkout is unavailable in this build.",
)
