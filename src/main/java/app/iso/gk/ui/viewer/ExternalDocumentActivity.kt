/*
 * Forwards a shared view or edit request to the in-app screen chosen by ExternalDocumentEntry,
 * then finishes itself whether or not a target was found.
 */
package app.iso.gk.ui.viewer

import android.content.Intent
import android.widget.Toast
import app.iso.gk.ui.ThemedActivity
import app.iso.gk.utils.AppLock

/** Routes access-approved shared content to the matching in-app viewer/editor. */
class ExternalDocumentActivity : ThemedActivity() {
    private var routed = false

    override fun onResume() {
        super.onResume()
        // Routing waits in onResume until AppLock allows access. routed stops a later resume from
        // launching the target a second time.
        if (routed || !AppLock.canAccess(this)) return
        routed = true
        val target = ExternalDocumentEntry.target(this, intent)
        if (target == null) {
            Toast.makeText(this, "This app must share access to the document before it can be opened.", Toast.LENGTH_LONG).show()
        } else {
            // Forwarding lets the target return its result directly to the activity that started
            // this one.
            if (callingActivity != null) target.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
            startActivity(target)
        }
        finish()
    }
}
