/*
 * The pull-refresh indicator shows only while pulled and refreshing both hold.
 */
package app.obvoto.shared.screens

internal fun showPullRefreshIndicator(pulled: Boolean, refreshing: Boolean): Boolean = pulled && refreshing
