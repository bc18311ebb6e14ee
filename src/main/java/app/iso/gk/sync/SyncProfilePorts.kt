package app.iso.gk.sync

internal object SyncProfilePorts {
    // Each profile gets its own block of four ports above the base port.
    fun data(user: Int, dev: Boolean): Int {
        require(user in 0..4000)
        // User 2 gives 47847, or 47849 in dev; user 4000 peaks at 63841.
        return 47839 + user * 4 + if (dev) 2 else 0
    }

    fun remote(value: Int, port: Int = 47839): Int {
        require(value in 1024..65535) { "Invalid sync endpoint" }
        return value
    }
}
