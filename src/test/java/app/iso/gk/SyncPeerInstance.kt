package app.iso.gk

import androidx.appcompat.app.AlertDialog
import android.app.Application
import android.app.NotificationManager
import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.provider.DocumentsContract
import app.iso.gk.sync.SyncFolderRequests
import org.robolectric.Shadows.shadowOf
import android.net.nsd.NsdServiceInfo
import android.widget.TextView
import app.iso.gk.ui.MainActivity
import org.robolectric.Robolectric
import androidx.test.core.app.ApplicationProvider
import app.iso.gk.sync.AndroidFolderViewing
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.NearbyShareLan
import app.iso.gk.ui.QuickSendActivity
import app.iso.gk.sync.SyncPairRequestAlert
import app.iso.gk.sync.SyncPeers
import app.iso.gk.utils.ObvoToStorage
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNsdManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull

/** The second device of SyncJobsTest, run in its own JVM: on its Sync screen it creates the invitation and confirms the
 * joining device; then it serves it, receives its Quick Send and its folder pair, and lets it view that folder. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AdoptedParcelFileDescriptor::class, HostLinux::class])
class SyncPeerInstance {
    @Test
    fun inviteConfirmAndReceive() {
        val dir = File(System.getProperty("sync.peer.dir"))
        val done = File(dir, "done")
        val app = ApplicationProvider.getApplicationContext<Application>()
        SyncJobsTest.device(app, user = 1)
        val sync = Intent(app, MainActivity::class.java).putExtra("showDeviceSync", true)
            .putExtra("sync.page", "Devices").putExtra("sync.pairing", true)
        val main = Robolectric.buildActivity(MainActivity::class.java, sync).setup().get()
        SyncJobsTest.click(main, "Create invitation")
        val shown = SyncJobsTest.waitFor(done) { SyncJobsTest.nodes(main.window.decorView).firstNotNullOfOrNull { n -> n.config.getOrNull(SemanticsProperties.Text)?.firstOrNull { it.text.startsWith("JGS2:") } } }
        File(dir, "invite.txt").writeText(shown.text)
        // The other device has joined and accepted; this one confirms it on the pairing panel, comparing the code.
        SyncJobsTest.waitFor(done) { DeviceSync.config(app).optJSONObject("pairPending")?.takeIf { it.optBoolean("accepted") } }
        // The join request raised its alert; the confirmation asks for the code that the joining device shows.
        val alerts = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(SyncPairRequestAlert.body, alerts.map { shadowOf(it) }.firstOrNull { it.contentTitle == SyncPairRequestAlert.title }?.contentText)
        val code = SyncJobsTest.waitFor(done) { File(dir, "code.txt").takeIf { it.exists() }?.readText() }
        SyncJobsTest.click(main, "Confirm the other device")
        val confirm = SyncJobsTest.waitFor(done) { ShadowDialog.getLatestDialog()?.window?.decorView }
        assertEquals(true, code in SyncJobsTest.texts(confirm))
        SyncJobsTest.click(main, "Accept", confirm)
        SyncJobsTest.waitFor(done) { SyncPeers.ids(DeviceSync.config(app)).firstOrNull() }
        File(dir, "paired.txt").writeText(SyncPeers.ids(DeviceSync.config(app)).single())
        File(dir, "verification.txt").writeText(SyncJobsTest.waitFor(done) { SyncJobsTest.texts(main.window.decorView).firstOrNull { "Compare this code on both devices" in it } })
        val received = SyncJobsTest.waitFor(done) { ObvoToStorage.shareFolder().listFiles()?.firstOrNull { it.isFile } }
        File(dir, "received.txt").writeText(received.path)
        nearbyReceive(dir, done)
        // The joining device's folder pair comes into this device's obvoTo Sync folder.
        val synced = ObvoToStorage.syncFolder()
        File(dir, "sync.txt").writeText(synced.path)
        // Once its files have come, this device lets the other one view the folder (Albums' Stream: the device's switch).
        SyncJobsTest.waitFor(done) { synced.listFiles()?.firstOrNull { it.isFile } }
        AndroidFolderViewing.manage(main, synced.path)
        val name = SyncPeers.views(DeviceSync.config(app)).single().getJSONObject("peer").getString("name")
        SyncJobsTest.click(main, name, (ShadowDialog.getLatestDialog() as AlertDialog).window!!.decorView)
        SyncJobsTest.waitFor(done) { SyncPeers.views(DeviceSync.config(app)).single().optJSONObject("viewOnlyFolders")?.optString(synced.path)?.ifEmpty { null } }
        File(dir, "viewable").createNewFile()
        acceptOfferedFolder(main, dir, done)
        // The other device unpairs; this one forgets the pairing too.
        SyncJobsTest.waitFor(done) { SyncPeers.ids(DeviceSync.config(app)).takeIf { it.isEmpty() } }
        File(dir, "unpaired").createNewFile()
        SyncJobsTest.waitFor { done.takeIf { it.exists() } }
    }

    /** The other device's second folder shows as a request card on the Folders page: Review, Choose folder, and the folder
     * picker's Pictures take it into Pictures/Trips here, where its files then come. */
    private fun acceptOfferedFolder(main: MainActivity, dir: File, done: File) {
        SyncJobsTest.waitFor(done) { SyncPeers.views(DeviceSync.config(main)).flatMap { SyncFolderRequests.pending(it) }.firstOrNull() }
        // The clock moves on as a device's does, so the check begun when the pair was saved (4 s of LAN discovery) ends.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5)); Thread.sleep(500)
        SyncJobsTest.click(main, "Folders")
        SyncJobsTest.click(main, "Review incoming folder pair")
        SyncJobsTest.click(main, "Choose folder", SyncJobsTest.waitFor(done) { ShadowDialog.getLatestDialog()?.window?.decorView?.takeIf { SyncJobsTest.node(main, "Choose folder", it) != null } })
        val picker = SyncJobsTest.waitFor(done) { shadowOf(main).nextStartedActivityForResult }
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK,
            Intent().setData(DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Pictures")))
        File(dir, "trips.txt").writeText(SyncJobsTest.waitFor(done) { File(Environment.getExternalStorageDirectory(), "Pictures/Trips").takeIf { it.isDirectory } }.path)
    }

    /** Nearby Quick Share: this device turns on Discoverable on its Quick Share page, gives the other device its
     * advertisement as the host's NSD holds it, and accepts the incoming share on the banner. */
    private fun nearbyReceive(dir: File, done: File) {
        SyncJobsTest.waitFor(done) { (!DeviceSync.isTransferring).takeIf { it } }
        val quick = Robolectric.buildActivity(QuickSendActivity::class.java).setup().get()
        SyncJobsTest.click(quick, "Turn on Discoverable")
        val ads = ShadowNsdManager::class.java.getDeclaredField("registeredListeners").apply { isAccessible = true }.get(null) as Map<*, *>
        val ad = SyncJobsTest.waitFor(done) { ads.values.filterIsInstance<NsdServiceInfo>().firstOrNull { it.serviceType == NearbyShareLan.TYPE } }
        File(dir, "nearby.json").writeText(JSONObject().put("service", ad.serviceName).put("port", ad.port)
            .put("txt", JSONObject(ad.attributes.mapValues { String(it.value) })).toString())
        SyncJobsTest.waitFor(done) { SyncJobsTest.views(quick.window.decorView).filterIsInstance<TextView>().firstOrNull { it.text == "Accept" } }.performClick()
        SyncJobsTest.waitFor(done) { listOf("dune.jpg", "cliff.jpg").all { File(ObvoToStorage.shareFolder(), it).isFile }.takeIf { it } }
        File(dir, "nearby.txt").writeText(ObvoToStorage.shareFolder().path)
    }
}
