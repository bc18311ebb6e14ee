/*
 * Steps from the duplicate group on screen to the next or previous group of a scan, opens it in a
 * compare or player screen, and turns mouse-wheel scrolling into throttled steps. move picks the
 * requests to search, then visit and next poll them on the main looper, wait for saved history to
 * load, skip busy ones, and pass the chosen group to open. open starts the new screen and finishes
 * the current one. The shared moving flag makes move calls return at once while a search is
 * running, and nextWheelAt spaces wheel steps apart.
 */
package app.iso.gk.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.widget.Toast
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.viewer.AudioPlayerActivity
import app.iso.gk.ui.viewer.DuplicateCompareActivity
import app.iso.gk.ui.viewer.VideoPlayerActivity
import app.iso.gk.viewmodel.DuplicateFinderViewModel
import app.obvoto.shared.gestures.ViewerWheelNavigation
import kotlin.math.abs

object DuplicateGroupNavigation {
    /**
     * Set when a search starts and cleared when it ends, fails or runs out of attempts.
     */
    private var moving = false
    /**
     * The elapsedRealtime before which wheel events are consumed without moving.
     */
    private var nextWheelAt = 0L
    private val wheel = ViewerWheelNavigation()

    fun move(
        activity: Activity, scanId: Long, currentIds: Set<Long>,
        direction: Int, readOnly: Boolean = false, compareGroupsViewed: Int = 1,
        individual: Boolean = false,
        beforeOpen: ((() -> Unit) -> Unit)? = null
    ) {
        if (moving || activity.isFinishing) return
        val current = DuplicateScanSession.request(scanId, false) ?: return
        if (current.model.state.value?.busy == true) return
        val parent = DuplicateScanSession.request(current.parentId ?: current.id, false) ?: current
        val currentParent = parent.model.state.value!!
        // An idle parent that has review groups, or that finished with matches, is searched alone.
        // Otherwise the parent's batch requests are searched, leaving out the " · All batches"
        // entry, and the current request is used if no batch remains.
        val useTotal = !currentParent.busy &&
            (DuplicateScanSession.reviewGroups(parent.id).isNotEmpty() ||
                (parent.finished && parent.model.state.value!!.matchCount > 0))
        val siblings = if (useTotal) listOf(parent)
        else DuplicateScanSession.all().filter {
            it.parentId == parent.id && !it.label.endsWith(" · All batches")
        }.ifEmpty { listOf(current) }
        // If the current request is not among the siblings, the search starts at index 0.
        val start = siblings.indexOfFirst { it.id == current.id }.coerceAtLeast(0)
        moving = true
        fun visit(position: Int, remaining: Int, first: Boolean) {
            if (activity.isFinishing || activity.isDestroyed) {
                moving = false
                return
            }
            if (remaining <= 0) {
                moving = false
                return
            }
            // floorMod wraps in both directions: with 3 siblings, position -1 picks index 2.
            val request = siblings[Math.floorMod(position, siblings.size)]
            // Called for its side effect; the result is not needed here.
            DuplicateScanSession.request(request.id)
            // History loading gets 20 seconds before the move gives up with a toast.
            val deadline = SystemClock.elapsedRealtime() + 20_000L
            val handler = Handler(Looper.getMainLooper())
            fun next() {
                if (activity.isFinishing || activity.isDestroyed) {
                    moving = false
                    return
                }
                if (!request.historyLoaded) {
                    if (request.historyReadFailed || SystemClock.elapsedRealtime() > deadline) {
                        moving = false
                        Toast.makeText(
                            activity, "Could not load saved batch. Try again.",
                            Toast.LENGTH_LONG
                        ).show()
                        return
                    }
                    // Polls again every 50 ms until the history loads, fails or the deadline
                    // passes.
                    handler.postDelayed({ next() }, 50)
                    return
                }
                val state = request.model.state.value!!
                // A busy request is skipped and costs one attempt.
                if (state.busy) { visit(position + direction, remaining - 1, false); return }
                val groups = DuplicateScanSession.reviewGroups(request.id)
                    .filter { it.size >= 2 }
                val index = groups.indexOfFirst { group -> group.any { it.media.id in currentIds } }
                // Only the first request steps relative to the group that holds a current id, so
                // index 3 with direction -1 gives 2. Later requests start at their first or last
                // group, depending on the direction.
                val targetIndex = if (first && index >= 0) index + direction
                else if (direction > 0) 0 else groups.lastIndex
                val target = groups.getOrNull(targetIndex)
                    ?: if (siblings.size == 1 && groups.isNotEmpty())
                        groups[Math.floorMod(targetIndex, groups.size)] else null
                if (target != null) {
                    moving = false
                    // Landing back on the group already shown opens nothing.
                    if (request.id == scanId && target.map { it.media.id }.toSet() == currentIds) return
                    fun openNext() {
                        if (activity.isFinishing || activity.isDestroyed) return
                        open(activity, request.id, target, state.running, compareGroupsViewed,
                            individual, direction < 0)
                    }
                    // beforeOpen gets the continuation and decides whether and when the screen
                    // opens.
                    if (beforeOpen != null) beforeOpen { openNext() } else openNext()
                    return
                }
                visit(position + direction, remaining - 1, false)
            }
            handler.post { next() }
        }
        // siblings.size + 1 attempts let the search wrap around and come back to the starting
        // request once.
        visit(start, siblings.size + 1, true)
    }

    fun handleWheel(event: MotionEvent, move: (Int) -> Unit): Boolean {
        if (event.action != MotionEvent.ACTION_SCROLL ||
            !event.isFromSource(InputDevice.SOURCE_CLASS_POINTER)) return false
        val vertical = event.getAxisValue(MotionEvent.AXIS_VSCROLL)
        val horizontal = event.getAxisValue(MotionEvent.AXIS_HSCROLL)
        if (abs(vertical) < 0.01f && abs(horizontal) < 0.01f) return false
        val now = SystemClock.elapsedRealtime()
        // Wheel events inside the throttle window still return true, so the caller treats them as
        // consumed.
        if (now < nextWheelAt) return true
        wheel.direction(vertical, horizontal, now).takeIf { it != 0 }?.let {
            // Sets a 350 ms gap before the next wheel step can fire.
            nextWheelAt = now + 350
            move(it)
        }
        return true
    }

    fun individualIntent(
        context: Context,
        scanId: Long,
        group: List<DuplicateFinderViewModel.Entry>,
        selected: MediaItemObj,
        readOnly: Boolean
    ): Intent = Intent(
        context,
        if (selected.isAudio) AudioPlayerActivity::class.java
        else VideoPlayerActivity::class.java
    ).putExtra("duplicateGroup", true).putExtra("duplicateSelectedId", selected.id)
        .putExtra("compareReadOnly", readOnly).putExtra("compareScanId", scanId)
        .apply {
            // The item list is attached only for groups of up to 50 entries.
            if (group.size <= 50) putParcelableArrayListExtra(
                "duplicateItems", ArrayList(group.map { it.media })
            )
        }

    fun open(
        activity: Activity, scanId: Long, group: List<DuplicateFinderViewModel.Entry>,
        readOnly: Boolean = false, compareGroupsViewed: Int = 1, individual: Boolean = false,
        startFromEnd: Boolean = false
    ) {
        if (group.size < 2) return
        // Stepping backwards through individual items starts the player at the group's last item.
        val first = if (individual && startFromEnd) group.last().media else group.first().media
        // Mixed groups open the player; groups that are all images or all videos open the compare
        // screen. That screen is stacked unless every item is taller than it is wide.
        val intent = if (individual || (!group.all { it.media.isImage } &&
                !group.all { it.media.isVideo })) individualIntent(
            activity, scanId, group, first, readOnly
        ) else DuplicateCompareActivity.createIntent(
            activity, scanId, group.map { it.media }, readOnly
        ).putExtra("stacked", !group.all { it.fingerprint.height > it.fingerprint.width })
        // FLAG_ACTIVITY_FORWARD_RESULT hands this activity's result target to the new screen, and
        // finish then replaces the current screen with it.
        activity.startActivity(intent.putExtra("compareGroupsViewed", compareGroupsViewed)
            .addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT))
        activity.finish()
    }
}
