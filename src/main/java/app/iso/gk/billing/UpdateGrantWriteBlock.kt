package app.iso.gk.billing

/** Writes the grant to the lease cache. */
internal suspend fun ProAccounts.updateGrantWriteBlock(grant: ProGrant) {
    // Without a cache set, the grant is silently dropped.
    ProAccounts.cache?.write(grant)
}
