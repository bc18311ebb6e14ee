package app.iso.gk

import android.app.Activity
import android.app.AppOpsManager
import android.graphics.Color
import android.app.Application
import android.view.View
import app.iso.gk.ui.MainActivity
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.core.view.children
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import java.time.Duration
import app.iso.gk.utils.NavigationCustomization
import androidx.compose.ui.text.AnnotatedString
import app.iso.gk.sync.ConfinedFileNative
import java.io.FileDescriptor
import java.io.FileInputStream
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.iso.gk.databinding.ActivityMainBinding
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.NearbyShareLan
import app.iso.gk.sync.NearbyShareService
import app.iso.gk.utils.ObvoToStorage
import app.iso.gk.sync.SyncPeers
import app.iso.gk.sync.SyncService
import app.iso.gk.ui.QuickSendActivity
import java.io.File
import java.lang.management.ManagementFactory
import java.net.InetAddress
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowParcelFileDescriptor
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast

/**
 * Device sync between two installs on one Wi-Fi: this JVM is the joining and sending device, a second JVM
 * (SyncPeerInstance, another Robolectric sandbox) the inviting and receiving one. Both see the same private Wi-Fi
 * address (an alias on the loopback interface) and differ in their Android user, so each listens on its own port.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AdoptedParcelFileDescriptor::class, HostLinux::class])
class SyncJobsTest {
    @Test
    fun pairsByCodeQuickSendsSyncsAFolderAndBrowsesTheOther() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val storage = device(app, user = 0)
        val dir = Files.createTempDirectory("sync-peer").toFile()
        val peer = startPeer(dir)
        try {
            // Pairing: Sync is a bottom bar tab once the user shows it there; its Devices page's "+ Add" opens the pairing
            // panel, where the other device's invitation is entered (a wrong code is refused); joining accepts on connect,
            // and the other device confirms on its own pairing panel.
            val invite = waitFor { File(dir, "invite.txt").takeIf { it.exists() }?.readText() }
            val bar = NavigationCustomization.defaultArrangement
            NavigationCustomization.save(app, bar.copy(shown = bar.shown + R.id.deviceSyncFragment))
            val screen = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
            val main = screen.get()
            ActivityMainBinding.bind(main.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)).navView.selectedItemId = R.id.deviceSyncFragment
            click(main, "Devices")
            click(main, "+ Add")
            click(main, "Enter code")
            val entry = waitFor { ShadowDialog.getLatestDialog()?.window?.decorView?.takeIf { node(main, "Check invitation", it) != null } }
            fun check(code: String) {
                nodes(entry).first { it.config.getOrNull(SemanticsActions.SetText) != null }.config[SemanticsActions.SetText].action!!(AnnotatedString(code))
                click(main, "Check invitation", entry)
            }
            check("483 921")
            waitFor { nodes(entry).firstOrNull { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == "Not an obvoTo pairing invitation" } == true } }
            check(invite)
            click(main, "Connect", entry)
            // The joining device shows the code that the other device asks to confirm (the other device checks it). While it
            // connects its progress turns without end, so the host's frames wait for its clock, stepped meanwhile.
            ShadowChoreographer.setPaused(true)
            try {
                File(dir, "code.txt").writeText(waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
                    texts(main.window.decorView).firstOrNull { it.matches(Regex("\\d{6}")) } })
                waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
                    SyncPeers.ids(DeviceSync.config(app)).firstOrNull()?.takeIf { texts(main.window.decorView).none { it.matches(Regex("\\d{6}")) } } }
            } finally {
                ShadowChoreographer.setPaused(false)
            }
            // The frame asked for while the clock was held runs here, or the screens would wait for it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            val peerId = SyncPeers.ids(DeviceSync.config(app)).single()
            assertEquals(peerId, waitFor { File(dir, "paired.txt").takeIf { it.exists() }?.readText() })
            // Each device card shows the same key verification code on both devices.
            assertEquals(waitFor { File(dir, "verification.txt").takeIf { it.exists() }?.readText() },
                waitFor { texts(main.window.decorView).firstOrNull { "Compare this code on both devices" in it } })

            val photo = TestMediaStore.addImage(storage, "DCIM/Camera", "beach.jpg")
            val share = Intent(app, QuickSendActivity::class.java).setAction(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, photo)
            // The share target the app registers opens on its Share page with the photo; Send goes to the paired device.
            val quick = Robolectric.buildActivity(QuickSendActivity::class.java, share).setup()
            val activity = quick.get()
            click(activity, "Send")
            val received = File(waitFor { File(dir, "received.txt").takeIf { it.exists() }?.readText() })
            assertEquals("beach.jpg", received.name)
            assertArrayEquals(File(storage, "DCIM/Camera/beach.jpg").readBytes(), received.readBytes())
            nearbySendsTwoPhotos(app, storage, dir)

            // Folder sync: on the Folders page, Add folder asks Android's folder picker; the folder it answers (obvoTo Sync)
            // opens in the folder pair editor and Save offers it. The offer rides on the control exchange, the other device
            // takes it into its own obvoTo Sync folder, and the accepted pair runs. A new file then goes over with Run Sync.
            val mine = ObvoToStorage.syncFolder()
            TestMediaStore.addImage(storage, "obvoTo/obvoTo Sync", "harbour.jpg", Color.RED)
            click(main, "Folders")
            click(main, "Add folder")
            val picker = waitFor { shadowOf(main).nextStartedActivityForResult }
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
            shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK,
                Intent().setData(DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:obvoTo/obvoTo Sync")))
            click(main, "Save")
            click(main, "Not now", waitFor { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }.window!!.decorView)
            val theirs = File(waitFor { File(dir, "sync.txt").takeIf { it.exists() }?.readText() })
            fun synced(name: String) = assertArrayEquals(File(mine, name).readBytes(), waitFor {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); File(theirs, name).takeIf { it.isFile } }.readBytes())
            synced("harbour.jpg")
            TestMediaStore.addImage(storage, "obvoTo/obvoTo Sync", "pier.jpg", Color.GREEN)
            click(main, "Run Sync")
            synced("pier.jpg")

            // On app open: a file added while the app is in the background goes over by itself when it comes back to the
            // front (When app opens is on by default).
            listOf(screen, quick).forEach { it.pause().stop() }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            TestMediaStore.addImage(storage, "obvoTo/obvoTo Sync", "jetty.jpg", Color.BLUE)
            screen.start().resume()
            synced("jetty.jpg")

            // Browsing: the other device lets this one view that folder; the Library screen's shelf lists its photos.
            waitFor { File(dir, "viewable").takeIf { it.exists() } }
            val home = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
            ActivityMainBinding.bind(home.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)).navView.selectedItemId = R.id.libraryFragment
            waitFor { listOf("harbour.jpg", "pier.jpg").takeIf { names -> names.all { node(home, it) != null } } }
            // A photo opens in the app's viewer, streamed from the other device through the app's stream provider.
            click(home, "pier.jpg")
            val viewer = waitFor { generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.data?.authority == "${app.packageName}.stream" } }
            assertEquals(listOf("pier.jpg", "image/jpeg"), listOf(viewer.data!!.lastPathSegment, viewer.type))
            // The Albums tab lists that folder as a shared album under its name; tapped, it opens in the folder browser.
            ActivityMainBinding.bind(home.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)).navView.selectedItemId = R.id.albumsFragment
            val badge = waitFor { views(home.window.decorView).firstOrNull { it.id == R.id.sdBadge && it.isShown && it.contentDescription == "Shared album" } }
            val card = generateSequence(badge.parent as View) { it.parent as? View }.first { it.hasOnClickListeners() }
            assertEquals(true, nodes(card).any { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == theirs.name } == true })
            card.performClick()
            waitFor { ShadowDialog.getLatestDialog()?.window?.decorView?.let { node(home, "harbour.jpg", it) } }

            // On/off: the device switched off on its card stops syncing (Run Sync says why); switched on, it syncs again.
            click(main, "Devices")
            val name = SyncPeers.views(DeviceSync.config(app)).single().getJSONObject("peer").getString("name")
            fun switch(state: ToggleableState) = waitFor { nodes(main.window.decorView).firstOrNull { n ->
                n.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("Sync with $name") == true && n.config.getOrNull(SemanticsProperties.ToggleableState) == state } }
            switch(ToggleableState.On).config[SemanticsActions.OnClick].action!!.invoke()
            switch(ToggleableState.Off)
            TestMediaStore.addImage(storage, "obvoTo/obvoTo Sync", "quay.jpg", Color.MAGENTA)
            click(main, "Folders")
            click(main, "Run Sync")
            waitFor { ShadowToast.getTextOfLatestToast()?.takeIf { it.startsWith("Sync with this device is off.") } }
            assertEquals(false, File(theirs, "quay.jpg").exists())
            click(main, "Devices")
            switch(ToggleableState.Off).config[SemanticsActions.OnClick].action!!.invoke()
            switch(ToggleableState.On)
            click(main, "Folders")
            click(main, "Run Sync")
            synced("quay.jpg")
            instantUploadSendsANewFile(storage, offeredFolderAcceptedFromItsCard(screen, storage, dir))

            // Unpair: Remove on the device card, confirmed, forgets the pairing here and on the other device.
            click(main, "Devices")
            click(main, "Remove")
            click(main, "Remove", waitFor { ShadowDialog.getLatestDialog()?.window?.decorView?.takeIf { node(main, "Remove", it) != null } })
            waitFor { SyncPeers.ids(DeviceSync.config(app)).takeIf { it.isEmpty() } }
            waitFor { File(dir, "unpaired").takeIf { it.exists() } }
        } finally {
            File(dir, "done").createNewFile()
            if (peer.waitFor() != 0) print(File(dir, "peer.log").readText().takeLast(6000))
            dir.deleteRecursively()
        }
    }

    /**
     * Nearby Quick Share, unpaired: the other device is discoverable; its advertisement reaches this device's search as
     * the network's mDNS would bring it (the host has none), and the Share page sends two photos to the device it lists.
     */
    private fun nearbySendsTwoPhotos(app: Application, storage: File, dir: File) {
        val names = listOf("dune.jpg", "cliff.jpg")
        val photos = names.mapIndexed { i, name -> TestMediaStore.addImage(storage, "DCIM/Camera", name, listOf(Color.YELLOW, Color.CYAN)[i]) }
        val share = Intent(app, QuickSendActivity::class.java).setAction(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(photos))
        val nearby = Robolectric.buildActivity(QuickSendActivity::class.java, share).setup()
        val activity = nearby.get()
        val ad = JSONObject(waitFor { File(dir, "nearby.json").takeIf { it.exists() }?.readText() })
        val service = NsdServiceInfo().apply {
            serviceName = ad.getString("service")
            serviceType = NearbyShareLan.TYPE
            port = ad.getInt("port")
            ad.getJSONObject("txt").let { txt -> txt.keys().forEach { setAttribute(it, txt.getString(it)) } }
            host = InetAddress.getByName(HOST)
        }
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        waitFor { nsd.getDiscoveryListeners(NearbyShareLan.TYPE)?.firstOrNull() }.onServiceFound(service)
        waitFor { nsd.getResolveListeners(service)?.firstOrNull() }.onServiceResolved(service)
        waitFor { (!DeviceSync.isTransferring).takeIf { it } }
        click(activity, ad.getJSONObject("txt").getString("name"))
        val theirs = File(waitFor { File(dir, "nearby.txt").takeIf { it.exists() }?.readText() })
        names.forEach { assertArrayEquals(File(storage, "DCIM/Camera/$it").readBytes(), File(theirs, it).readBytes()) }
        nearby.pause().stop()
    }

    /**
     * A folder that is not the default one is offered with Instant upload on, in place of the first pair (the free edition
     * keeps one pair in all): its card here waits for the other device, where it shows as a request card on the Folders
     * page and is accepted into a folder chosen there; its file follows once this device hears of it.
     */
    private fun offeredFolderAcceptedFromItsCard(screen: ActivityController<MainActivity>, storage: File, dir: File): File {
        val main = screen.get()
        TestMediaStore.addImage(storage, "Pictures/Trips", "ferry.jpg", Color.MAGENTA)
        click(main, "Folders")
        click(main, "Remove")
        click(main, "Remove", waitFor { ShadowDialog.getLatestDialog()?.window?.decorView?.takeIf { node(main, "Remove", it) != null } })
        click(main, "Add folder")
        val picker = waitFor { shadowOf(main).nextStartedActivityForResult }
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK,
            Intent().setData(DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Pictures/Trips")))
        listOf("Use default sync options", "Instant upload", "Save").forEach { click(main, it) }
        click(main, "Not now", waitFor { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }.window!!.decorView)
        waitFor { nodes(main.window.decorView).firstOrNull { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == "Waiting for the other device to choose a destination" } == true } }
        val theirs = File(waitFor { File(dir, "trips.txt").takeIf { it.exists() }?.readText() })
        // The other device's check after the accept carries the acceptance; the pair runs.
        assertArrayEquals(File(storage, "Pictures/Trips/ferry.jpg").readBytes(), waitFor {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); File(theirs, "ferry.jpg").takeIf { it.isFile } }.readBytes())
        return theirs
    }

    /** Instant upload: a new file in that folder goes over by itself, without Run Sync, as the device's clock moves on. */
    private fun instantUploadSendsANewFile(storage: File, theirs: File) {
        TestMediaStore.addImage(storage, "Pictures/Trips", "buoy.jpg", Color.GRAY)
        assertArrayEquals(File(storage, "Pictures/Trips/buoy.jpg").readBytes(), waitFor {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); File(theirs, "buoy.jpg").takeIf { it.isFile } }.readBytes())
    }

    companion object {
        /** The Wi-Fi address both devices share: a private address the app accepts, set on this host's loopback. */
        const val HOST = "10.213.7.1"

        /** One device: shared storage, its Android user (which picks its sync port) and a Wi-Fi network with [HOST]. */
        fun device(app: Application, user: Int): File {
            val storage = TestMediaStore.install()
            // The host's native graphics load here, on the main thread: two first loads at once (thumbnails served on two
            // connections) abort the host JVM.
            android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)
            ShadowProcess.setUid(user * 100_000 + 10_077)
            val manager = shadowOf(app.getSystemService(ConnectivityManager::class.java))
            val wifi = ShadowNetwork.newInstance(77)
            manager.addNetwork(wifi, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
            manager.setNetworkCapabilities(wifi, ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            })
            val link = LinkProperties()
            val address = LinkAddress::class.java.getConstructor(InetAddress::class.java, Int::class.javaPrimitiveType)
                .newInstance(InetAddress.getByName(HOST), 24)
            LinkProperties::class.java.getMethod("addLinkAddress", LinkAddress::class.java).invoke(link, address)
            manager.setLinkProperties(wifi, link)
            // The user granted All files access (Environment.isExternalStorageManager reads this app op).
            shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ALLOWED)
            return storage
        }

        /** The texts of the Compose elements under [root]. */
        fun texts(root: View): Sequence<String> = nodes(root).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

        fun views(v: View): Sequence<View> = sequenceOf(v) + ((v as? ViewGroup)?.children?.flatMap(::views) ?: emptySequence())

        /** The Compose element labelled [label] that can be pressed, if shown. */
        fun node(activity: Activity, label: String, root: View = activity.window.decorView): SemanticsNode? =
            nodes(root).firstOrNull { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true && n.config.getOrNull(SemanticsActions.OnClick) != null }

        /** The Compose elements under [root], measured first as a frame would (the host draws no frames, where Compose
         * measures what changed inside a fixed size). */
        @OptIn(ExperimentalComposeUiApi::class)
        fun nodes(root: View): Sequence<SemanticsNode> {
            fun nodes(n: SemanticsNode): Sequence<SemanticsNode> = sequenceOf(n) + n.children.asSequence().flatMap(::nodes)
            return views(root).filterIsInstance<ViewRootForTest>().flatMap { it.measureAndLayoutForTest(); nodes(it.semanticsOwner.rootSemanticsNode) }
        }

        /** Presses the app's Compose button labelled [label]. */
        fun click(activity: Activity, label: String, root: View = activity.window.decorView) {
            waitFor { node(activity, label, root) }.config[SemanticsActions.OnClick].action!!.invoke()
        }

        /** Runs the service DeviceSync asked Android to start, as the system would. */
        fun runStartedServices(app: Application) {
            while (true) {
                val intent = shadowOf(app).nextStartedService ?: return
                if (intent.component?.className == SyncService::class.java.name)
                    Robolectric.buildService(SyncService::class.java, intent).create().startCommand(0, 1)
                if (intent.component?.className == NearbyShareService::class.java.name)
                    Robolectric.buildService(NearbyShareService::class.java, intent).create().startCommand(0, 1)
            }
        }

        /** Polls [value] for up to 90 s, letting the main thread run what the app posts to it. */
        fun <T : Any> waitFor(stop: File? = null, value: () -> T?): T {
            val deadline = System.currentTimeMillis() + 90_000
            while (System.currentTimeMillis() < deadline && stop?.exists() != true) {
                shadowOf(Looper.getMainLooper()).idle()
                runStartedServices(ApplicationProvider.getApplicationContext())
                value()?.let { return it }
                Thread.sleep(100)
            }
            error("timed out")
        }

        /** The second device: the test class path in a new JVM, run from its own folder so its storage is apart. */
        private fun startPeer(dir: File): Process {
            // Needs root (CAP_NET_ADMIN), as this host gives; an alias that is already there is kept.
            ProcessBuilder("ip", "addr", "add", "$HOST/32", "dev", "lo").redirectErrorStream(true).start().waitFor()
            val java = File(System.getProperty("java.home"), "bin/java").path
            val classPath = System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path")
            // The same JVM options surefire gave this one (memory, module access, the native library's folder).
            val options = ManagementFactory.getRuntimeMXBean().inputArguments.filterNot { it.startsWith("-agentlib") || it.startsWith("-javaagent") }
            return ProcessBuilder(listOf(java) + options + listOf("-Dsync.peer.dir=${dir.path}",
                "-cp", classPath, "org.junit.runner.JUnitCore", SyncPeerInstance::class.java.name))
                .directory(dir).redirectErrorStream(true).redirectOutput(File(dir, "peer.log")).start()
        }
    }
}

/**
 * The host's ParcelFileDescriptor stands on a RandomAccessFile and has none for a descriptor taken over with adoptFd
 * (how the sync folders hold their pinned root): such a one keeps its number and closes it, as on a device.
 */
@Implements(ParcelFileDescriptor::class)
class AdoptedParcelFileDescriptor : ShadowParcelFileDescriptor() {
    @RealObject private lateinit var real: ParcelFileDescriptor

    private fun adopted(): FileDescriptor? =
        if (ShadowParcelFileDescriptor::class.java.getDeclaredField("file").apply { isAccessible = true }.get(this) != null) null
        else ParcelFileDescriptor::class.java.getDeclaredField("mFd").apply { isAccessible = true }.get(real) as FileDescriptor

    companion object {
        private val number = FileDescriptor::class.java.getDeclaredField("fd").apply { isAccessible = true }

        @JvmStatic @Implementation
        fun adoptFd(fd: Int): ParcelFileDescriptor = ParcelFileDescriptor::class.java.getConstructor(FileDescriptor::class.java)
            .newInstance(FileDescriptor().also { number.setInt(it, fd) })

        /** A directory's descriptor is duplicated by opening it again (the host copies only files). */
        @Suppress("ACCIDENTAL_OVERRIDE") @JvmStatic @Implementation
        fun dup(fd: FileDescriptor): ParcelFileDescriptor = File("/proc/self/fd/${number.getInt(fd)}").canonicalFile.let {
            if (it.isDirectory) adoptFd(ConfinedFileNative.pin(it.path)) else ShadowParcelFileDescriptor.dup(fd)
        }

        fun number(fd: FileDescriptor) = number.getInt(fd)
    }

    @Implementation
    override fun getFd(): Int = adopted()?.let { number.getInt(it) } ?: super.getFd()

    @Implementation
    override fun getFileDescriptor(): FileDescriptor = adopted() ?: super.getFileDescriptor()

    @Implementation
    override fun close() {
        val fd = adopted() ?: return super.close()
        FileInputStream(fd).close()
        ParcelFileDescriptor::class.java.getDeclaredField("mGuard").apply { isAccessible = true }.get(real).let { it.javaClass.getMethod("close").invoke(it) }
    }
}
