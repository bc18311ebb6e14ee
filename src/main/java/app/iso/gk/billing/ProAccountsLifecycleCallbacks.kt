/*
 * Activity lifecycle listener whose only effect is calling ProAccounts.refresh() each time any
 * activity resumes, so account state is rechecked whenever an activity comes to the front; every
 * other callback does nothing.
 */
package app.iso.gk.billing

import android.app.Activity
import android.app.Application
import android.os.Bundle

internal class ProAccountsLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

    override fun onActivityStarted(activity: Activity) = Unit

    override fun onActivityResumed(activity: Activity) {
        ProAccounts.refresh()
    }

    override fun onActivityPaused(activity: Activity) = Unit

    override fun onActivityStopped(activity: Activity) = Unit

    override fun onActivitySaveInstanceState(
        activity: Activity,
        outState: Bundle,
    ) = Unit

    override fun onActivityDestroyed(activity: Activity) = Unit
}
