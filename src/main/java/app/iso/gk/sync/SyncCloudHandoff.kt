/*
 * Encodes the rules of a two-device handshake that moves the Cloud role of a synced folder from
 * one device to the other. An offer goes from OFFER to PENDING on the receiver, which answers
 * ACCEPTED or DECLINED. The origin then moves to COMMIT with applyMapping set, the receiver
 * reaches DONE with applyMapping set, and the origin follows to DONE. The require and check
 * helpers validate a proposal, its policy and its request ID, and SavedMapping ties each step to
 * the folder, remote and epoch the offer was made against. Callers pass in the phase, expiry and
 * clock, and store the phase or Transition that comes back.
 */
package app.iso.gk.sync

object SyncCloudHandoff {
  /**
   * The wire string is what crosses between devices, and read returns null for any string it does
   * not know.
   */
  enum class Phase(val wire: String) {
    OFFER("offer"), PENDING("pending"), ACCEPTED("accepted"), COMMIT("commit"),
    DONE("done"), DECLINED("declined");
    companion object { fun read(wire: String): Phase? = entries.firstOrNull { it.wire == wire } }
  }

  data class Identity(
    val folder: String,
    val remote: String,
    val base: String,
    val cloudHere: Boolean
  ) {
    /**
     * Describes the same request from the peer's side, so folder and remote swap, the base epoch
     * stays the same, and cloudHere flips.
     */
    fun reversed(): Identity = Identity(folder = remote, remote = folder, base = base, cloudHere = !cloudHere)
    fun requireMatch(updated: Identity) {
      if (this != updated) throw IllegalStateException("Cloud request identity changed")
    }
  }

  data class SavedMapping(
    val folder: String,
    val remote: String,
    val epoch: String,
    val received: Boolean,
    val accepted: Boolean
  ) {
    /**
     * A blank remote never matches, even when the identity's remote is blank too.
     */
    fun matches(identity: Identity): Boolean = folder == identity.folder && remote.isNotBlank() && remote == identity.remote
    /**
     * A change is allowed only on an accepted pair whose epoch is still the offer's base and whose
     * received flag equals cloudHere.
     */
    fun allowsChange(identity: Identity): Boolean =
      matches(identity) && accepted && epoch == identity.base && received == identity.cloudHere
    fun requireChange(identity: Identity) {
      check(allowsChange(identity)) { "Folder mapping or Cloud changed; review a new request" }
    }
  }

  class CommittedMapping(identity: Identity, val mode: SyncPlan.Mode, target: Policy, now: Long) {
    val cloudHere: Boolean = identity.cloudHere
    val received: Boolean = !cloudHere
    val options: SyncOptions = target.options
    val connection: String = target.connection
    /**
     * The 0..24 check runs before toInt, so a large Long fails here instead of wrapping around.
     */
    val scheduleHours: Int = target.scheduleHours.also { require(it in 0..24) }.toInt()
    val nextScheduledAt: Long = SyncScheduleRules.nextAfter(now, scheduleHours)
    /**
     * Deletions are synced only in two-way mode. Every other mode leaves deleteSync false.
     */
    val deleteSync: Boolean = mode == SyncPlan.Mode.TWO_WAY
    var useDefaults: Boolean = false
      private set
    var autoRunOnAcceptance: Boolean = false
      private set
    var trustedCloud: Boolean = false
      private set
  }

  data class Policy(val options: SyncOptions, val scheduleHours: Long, val connection: String)
  data class Transition(val next: Phase, val applyMapping: Boolean = false)

  /**
   * 10 minutes, which is 600,000 ms.
   */
  const val approvalWindowMs = 10L * 60_000L
  private const val clockSkewMs = 30_000L
  /**
   * Accepts an 8-4-4-4-12 hex layout with hyphens and either letter case.
   */
  private val requestIdPattern = Regex("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}")

  fun requireRequestId(id: String) {
    require(requestIdPattern.matches(id)) { "Invalid Cloud request ID" }
  }

  fun requireProposal(
    mapping: SavedMapping,
    cloudHere: Boolean,
    supportsHandoff: Boolean,
    pending: Boolean
  ) {
    check(supportsHandoff) { "Update and refresh the paired device before changing Cloud" }
    // The pair must already be accepted and have a remote before its Cloud role can move.
    check(mapping.accepted && mapping.remote.isNotBlank()) { "Accept this folder pair before changing Cloud" }
    check(!pending) { "A Cloud change is already waiting for this folder" }
    // A received flag that differs from cloudHere means the proposed device already holds the
    // Cloud role.
    check(mapping.received == cloudHere) { "That device is already Cloud for this folder" }
  }

  /** Returns null when the offer does not match this folder mapping. */
  fun admitOffer(
    mapping: SavedMapping,
    identity: Identity,
    phase: Phase?,
    origin: Boolean,
    expires: Long,
    now: Long,
    busy: () -> Boolean
  ): Phase? {
    // A mismatched folder or remote gives null, which is neither accepted nor declined. A stale
    // epoch or a busy folder is treated as a conflict, so the offer is declined.
    if (!mapping.matches(identity)) return null
    return receivedOffer(phase, origin, expires, now) {
      !mapping.allowsChange(identity) || busy()
    }
  }

  fun requirePolicy(
    currentMethod: String,
    currentOptions: SyncOptions,
    originalMethod: String,
    original: Policy,
    targetMethod: String,
    target: Policy,
    tool: String,
    supportsConnection: (String) -> Boolean
  ) {
    // The policy the request was built from must still equal the folder's live method and options.
    check(
      originalMethod == currentMethod &&
        original.options == currentOptions
    ) { "Folder settings changed; review a new Cloud request" }
    val proposed = SyncPlan.Mode.valueOf(targetMethod)
    // A blank tool allows any mode. A non-blank tool requires TWO_WAY.
    require(tool.isBlank() || proposed == SyncPlan.Mode.TWO_WAY) { "Tools use two-way sync" }
    listOf(original, target).forEach { policy ->
      require(policy.scheduleHours in 0..24) { "Invalid Sync schedule" }
      require(policy.connection.isBlank() || supportsConnection(policy.connection)) {
        "Choose a connection supported on both devices"
      }
    }
    require(target.options.nameFilter.length <= 4096)
  }

  /**
   * If expires is now + 20 min, the deadline becomes now + 10 min. If expires is now + 3 min, it
   * stays now + 3 min.
   */
  fun reviewDeadline(expires: Long, now: Long): Long = minOf(expires, now + approvalWindowMs)

  /**
   * Each direction maps to its opposite, and applying the mapping twice returns the starting mode.
   */
  fun reverseMethod(mode: SyncPlan.Mode): SyncPlan.Mode = when (mode) {
    SyncPlan.Mode.TWO_WAY -> SyncPlan.Mode.TWO_WAY
    SyncPlan.Mode.UPLOAD -> SyncPlan.Mode.DOWNLOAD
    SyncPlan.Mode.DOWNLOAD -> SyncPlan.Mode.UPLOAD
    SyncPlan.Mode.MIRROR_UPLOAD -> SyncPlan.Mode.MIRROR_DOWNLOAD
    SyncPlan.Mode.MIRROR_DOWNLOAD -> SyncPlan.Mode.MIRROR_UPLOAD
    SyncPlan.Mode.BACKUP -> SyncPlan.Mode.BACKUP_DOWNLOAD
    SyncPlan.Mode.BACKUP_DOWNLOAD -> SyncPlan.Mode.BACKUP
  }

  fun blocksTransfer(phase: Phase?, expires: Long, now: Long) = when (phase) {
    // An unexpired offer blocks transfers, but once it expires the folder can run again.
    Phase.OFFER, Phase.PENDING -> expires > now
    Phase.ACCEPTED, Phase.COMMIT -> true
    else -> false
  }

  fun requireTransfer(blocked: Boolean, mappingEpoch: String, connectionEpoch: String) {
    check(!blocked) { "Finish the Cloud change before starting this folder" }
    // An epoch that does not match means the connection was opened before the Cloud role moved.
    check(mappingEpoch == connectionEpoch) { "Cloud changed; reconnect before running sync" }
  }

  fun needsReview(origin: Boolean, phase: Phase?, expires: Long, now: Long) =
    !origin && phase == Phase.PENDING && expires > now

  fun receivedOffer(
    phase: Phase?,
    origin: Boolean,
    expires: Long,
    now: Long,
    conflicts: () -> Boolean
  ): Phase? =
    if (
      !origin && phase == Phase.OFFER && !conflicts() &&
      expires <= now + approvalWindowMs + clockSkewMs && expires >= now + 1
    ) {
      Phase.PENDING
    } else {
      // Only an incoming OFFER is declined. Everything else yields null, so the caller changes
      // nothing.
      Phase.DECLINED.takeIf { !origin && phase == Phase.OFFER }
    }

  fun respond(origin: Boolean, phase: Phase?, expires: Long, now: Long, accept: Boolean): Phase {
    check(needsReview(origin, phase, expires, now)) {
      "This Cloud request has expired or was already answered"
    }
    return if (accept) Phase.ACCEPTED else Phase.DECLINED
  }

  fun outgoing(phase: Phase?, expires: Long, now: Long): Phase? =
    if ((phase == Phase.OFFER || phase == Phase.PENDING) && expires <= now)
      Phase.DECLINED else phase

  fun peerUpdate(
    origin: Boolean,
    phase: Phase?,
    peerPhase: Phase?,
    expires: Long,
    now: Long,
    isRunning: () -> Boolean
  ): Transition? {
    // After COMMIT, a peer's DECLINED is ignored because the mapping may already be applied.
    val keepState = phase == Phase.COMMIT || phase == Phase.DONE
    if (peerPhase == Phase.DECLINED && !keepState) return Transition(Phase.DECLINED)
    if (origin && phase == Phase.OFFER && peerPhase == Phase.ACCEPTED) {
      // The origin commits only while the offer is unexpired and the folder is not running.
      return if (expires > now && !isRunning()) Transition(Phase.COMMIT, applyMapping = true)
      else Transition(Phase.DECLINED)
    }
    if (!origin && phase == Phase.ACCEPTED && peerPhase == Phase.COMMIT) {
      // Throws instead of declining, because the origin has already committed.
      check(!isRunning()) { "Stop this folder's sync before completing its Cloud change" }
      return Transition(Phase.DONE, applyMapping = true)
    }
    if (origin && phase == Phase.COMMIT && peerPhase == Phase.DONE) {
      return Transition(Phase.DONE)
    }
    return null
  }
}
