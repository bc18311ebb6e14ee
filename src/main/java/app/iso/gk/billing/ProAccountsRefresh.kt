/*
 * Runs ProAccounts.refreshNow() and swallows any exception it throws.
 */
package app.iso.gk.billing

internal suspend fun refreshProAccounts() {
    runCatching { ProAccounts.refreshNow() }
}
