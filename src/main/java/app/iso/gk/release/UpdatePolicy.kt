/*
 * Decides whether an update is required or optional and whether to show a prompt; required and
 * user-requested prompts always show.
 */
package app.iso.gk.release

object UpdatePolicy {
    enum class Decision { NONE, OPTIONAL, REQUIRED }

    fun shouldPrompt(required: Boolean, userRequested: Boolean,
        mainScreen: Boolean, recentlyDismissed: Boolean) =
        required || userRequested || (mainScreen && !recentlyDismissed)

    fun decide(installed: Int, available: Int, updateAvailable: Boolean,
        immediateAllowed: Boolean, priority: Int, playInstall: Boolean): Decision {
        // Any of these conditions means no update is offered.
        if (!playInstall || !updateAvailable || available <= installed || !immediateAllowed) {
            return Decision.NONE
        }
        // Priority 4 or higher is REQUIRED, e.g. 3 gives OPTIONAL.
        return if (priority >= 4) Decision.REQUIRED else Decision.OPTIONAL
    }
}
