package app.iso.gk

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.SyncPairing
import app.iso.gk.sync.SyncPeers
import app.iso.gk.utils.ObvoToStorage
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The second device of SyncJobsTest, run in its own JVM: it invites, confirms the code, serves and receives. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AdoptedParcelFileDescriptor::class])
class SyncPeerInstance {
    @Test
    fun inviteConfirmAndReceive() {
        val dir = File(System.getProperty("sync.peer.dir"))
        val done = File(dir, "done")
        val app = ApplicationProvider.getApplicationContext<Application>()
        SyncJobsTest.device(app, user = 1)
        File(dir, "invite.txt").writeText(DeviceSync.invitation(app))
        // The user compares the code both screens show and confirms it.
        val pending = SyncJobsTest.waitFor(done) { DeviceSync.config(app).optJSONObject("pairPending")?.takeIf { it.optBoolean("accepted") } }
        SyncPairing.confirm(app, pending.getString("code"), pending.getString("key"))
        File(dir, "paired.txt").writeText(SyncPeers.ids(DeviceSync.config(app)).single())
        val received = SyncJobsTest.waitFor(done) { ObvoToStorage.shareFolder().listFiles()?.firstOrNull { it.isFile } }
        File(dir, "received.txt").writeText(received.path)
        SyncJobsTest.waitFor { done.takeIf { it.exists() } }
    }
}
