/*
 * Lets QuickSendActivity get its shareable app list by passing itself to shareableAndroidApps.
 */
package app.iso.gk.ui

fun QuickSendActivity.loadShareableApps(): List<ShareableAndroidApp> =
    shareableAndroidApps(this)
