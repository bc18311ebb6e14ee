/*
 * Lists subscription states. Cached leases and verification replies parse these by name.
 */
package app.iso.gk.billing

enum class ProStatus { FREE, ACTIVE, CANCELED, GRACE, HOLD, PAUSED, EXPIRED, PENDING }
