/*
 * Discovers and connects to nearby devices over Bluetooth Low Energy, with failures reported as
 * falling back to same-Wi-Fi discovery. The advertising side runs a GATT server. It serves a JSON
 * metadata record on a readable characteristic and carries a byte stream as client writes inbound
 * and server notifications outbound. The watching side scans for that service and reads the record
 * with a short-lived Client, then reports a parsed Peer through `found`. connect opens a full
 * Client that subscribes to notifications and returns it as a Socket. On the server, the first
 * accepted write hands a ServerStream to `incoming`. Generation counters let
 * advertise/stopAdvertising and watch/stopWatching be repeated while callbacks from an earlier
 * session drop themselves.
 */
package app.iso.gk.sync

import android.Manifest
import android.annotation.SuppressLint
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid
import android.os.SystemClock
import androidx.core.content.ContextCompat
import java.io.IOException
import java.net.Socket
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * `found` receives parsed peers on the inspector thread, `failed` receives user-facing messages,
 * and `incoming` receives one server-side socket per connected device once it has sent data.
 */
internal class NearbyShareBluetooth(
    context: Context,
    private val found: (NearbyShareLan.Peer) -> Unit,
    private val failed: (String) -> Unit,
    private val incoming: (Socket) -> Unit
) {
    /**
     * CCC is the standard Client Characteristic Configuration descriptor, which a client writes to
     * turn notifications on; the other three identify this service and its metadata and stream
     * characteristics.
     */
    companion object {
        private val SERVICE = UUID.fromString("4a67416c-6c65-7279-9173-686172650001")
        private val INFO = UUID.fromString("4a67416c-6c65-7279-9173-686172650002")
        private val STREAM = UUID.fromString("4a67416c-6c65-7279-9173-686172650003")
        private val CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /**
         * From API 31 BLE scanning, advertising and connecting each need their own runtime
         * permission; on earlier versions, BLE scanning is gated by fine location.
         */
        fun permissions(): Array<String> = if (Build.VERSION.SDK_INT >= 31) {
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.BLUETOOTH_CONNECT
            )
        } else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

        /**
         * True only when every permission for the running API level is granted.
         */
        fun permitted(c: Context) = permissions().all {
            ContextCompat.checkSelfPermission(c, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Holds the application context, so this long-lived object does not keep an Activity alive.
     */
    private val context = context.applicationContext as Application
    @Volatile private var watching = false
    /**
     * Metadata supplier, set only between advertise and stopAdvertising; while it is null or
     * returns null, the server refuses new connections and stream writes, and metadata reads fail.
     */
    @Volatile private var info: (() -> JSONObject?)? = null
    // Generation tokens let stale callbacks from an earlier session ignore themselves.
    @Volatile private var watchGeneration = 0
    /**
     * Bumped by stopAdvertising; server callbacks compare it with the token captured when their
     * server was opened.
     */
    @Volatile private var advertiseGeneration = 0
    private var scan: ScanCallback? = null
    private var advertisement: AdvertiseCallback? = null
    @Volatile private var gattServer: BluetoothGattServer? = null
    /**
     * Server-side streams keyed by remote device address; onConnectionStateChange admits at most
     * two.
     */
    private val connections = ConcurrentHashMap<String, ServerStream>()
    /**
     * Client currently inspecting a scan result, kept so stopWatching can close it and wake its
     * blocked ready().
     */
    @Volatile private var inspection: Client? = null
    /**
     * Address to elapsedRealtime of its last inspection, used to throttle repeats and to cap how
     * many distinct devices are inspected.
     */
    private val inspected = ConcurrentHashMap<String, Long>()
    /**
     * One worker with a queue of eight; extra inspection tasks are rejected, and the scan callback
     * drops them silently.
     */
    private val inspector = ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, ArrayBlockingQueue(8))

    private fun adapter(): BluetoothAdapter? =
        context.getSystemService(BluetoothManager::class.java)?.adapter

    /**
     * Any exception while reading the adapter state counts as unavailable, the same as missing
     * permissions or Bluetooth being off.
     */
    fun available() = permitted(context) &&
        try { adapter()?.isEnabled == true } catch (_: SecurityException) { false } catch (_: Exception) { false }

    @SuppressLint("MissingPermission")
    fun advertise(metadata: () -> JSONObject?) {
        // Tears down any previous server first and bumps the generation, so callbacks of the old
        // server ignore themselves.
        stopAdvertising()
        if (!available()) return
        info = metadata
        // Captured after stopAdvertising has incremented, so only this server's callbacks match
        // it.
        val token = advertiseGeneration
        try {
            // openGattServer may return null; then the addService call below yields null, check
            // fails, and the RuntimeException branch cleans up.
            val server = context.getSystemService(BluetoothManager::class.java).openGattServer(
                context,
                object : BluetoothGattServerCallback() {
                    // Advertising starts only after the service is registered, and not if
                    // advertising was stopped meanwhile.
                    override fun onServiceAdded(status: Int, service: BluetoothGattService) {
                        if (token != advertiseGeneration) return
                        if (status == BluetoothGatt.GATT_SUCCESS && info != null) startAdvertising()
                        else failed("Bluetooth discovery unavailable; same-Wi-Fi discovery remains available")
                    }
                    // Admitted only while fewer than two streams exist and metadata is currently
                    // available, otherwise the link is cancelled; putIfAbsent keeps an existing
                    // stream for an address that reports connected again.
                    override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
                        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                            connections.remove(device.address)?.close()
                        } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                            if (connections.size < 2 && info?.invoke() != null)
                                connections.putIfAbsent(device.address, ServerStream(device))
                            else runCatching { gattServer?.cancelConnection(device) }
                        }
                    }
                    // Serves only INFO and supports long reads by offset. For a 300-byte record,
                    // offset 0 returns all 300 bytes (the stack sends what fits the MTU), a
                    // follow-up at offset 22 returns bytes 22..299, and offset 300 returns an
                    // empty value that ends the read. Records over 512 bytes, the ATT attribute
                    // limit, fail.
                    override fun onCharacteristicReadRequest(
                        device: BluetoothDevice,
                        requestId: Int,
                        offset: Int,
                        characteristic: BluetoothGattCharacteristic
                    ) {
                        val value = if (characteristic.uuid == INFO)
                            info?.invoke()?.toString()?.toByteArray(Charsets.UTF_8) else null
                        val selectedOffset = if (value != null && offset in 0..value.size && value.size <= 512) offset else -1
                        runCatching {
                            gattServer?.sendResponse(
                                device,
                                requestId,
                                if (selectedOffset >= 0) BluetoothGatt.GATT_SUCCESS
                                else BluetoothGatt.GATT_FAILURE,
                                offset,
                                if (selectedOffset >= 0) value!!.copyOfRange(selectedOffset, value.size) else null
                            )
                        }
                    }
                    // Only the exact enable-notification value on CCC, written in one piece, is
                    // accepted; it marks the device's stream as subscribed, which stream writes
                    // require.
                    override fun onDescriptorWriteRequest(
                        device: BluetoothDevice,
                        requestId: Int,
                        descriptor: BluetoothGattDescriptor,
                        preparedWrite: Boolean,
                        responseNeeded: Boolean,
                        offset: Int,
                        value: ByteArray
                    ) {
                        val valid = descriptor.uuid == CCC && !preparedWrite && offset == 0 &&
                            value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                        if (valid) connections[device.address]?.subscribed = true
                        if (responseNeeded) runCatching {
                            gattServer?.sendResponse(
                                device,
                                requestId,
                                if (valid) BluetoothGatt.GATT_SUCCESS else BluetoothGatt.GATT_FAILURE,
                                0,
                                null
                            )
                        }
                    }
                    // A write is accepted only on STREAM, unprepared, at offset 0, with 1 to 512
                    // bytes, from a subscribed stream, while metadata is available. The response
                    // goes out before the bytes are handed on, so the client's acknowledgement
                    // does not wait for `incoming`.
                    override fun onCharacteristicWriteRequest(
                        device: BluetoothDevice,
                        requestId: Int,
                        characteristic: BluetoothGattCharacteristic,
                        preparedWrite: Boolean,
                        responseNeeded: Boolean,
                        offset: Int,
                        value: ByteArray
                    ) {
                        val stream = connections[device.address]
                        val valid = characteristic.uuid == STREAM && !preparedWrite && offset == 0 &&
                            value.size in 1..512 && stream?.subscribed == true && info?.invoke() != null
                        if (responseNeeded) runCatching {
                            gattServer?.sendResponse(
                            device,
                            requestId,
                            if (valid) BluetoothGatt.GATT_SUCCESS else BluetoothGatt.GATT_FAILURE,
                            0,
                            null
                        )
                        }
                        if (valid) stream?.input(value)
                    }
                    // Releases the stream's sendBytes, which waits for each notification before
                    // sending the next.
                    override fun onNotificationSent(device: BluetoothDevice, status: Int) {
                        connections[device.address]?.ack(status)
                    }
                }
            )
            // Stored before addService so the failure branches below can close it through
            // stopAdvertising.
            gattServer = server
            // INFO is read-only; STREAM is writable for inbound data and notifies for outbound
            // data, with a writable CCC so clients can subscribe. A false return from addService
            // fails the check.
            check(server?.addService(BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
                addCharacteristic(BluetoothGattCharacteristic(INFO,
                    BluetoothGattCharacteristic.PROPERTY_READ,
                    BluetoothGattCharacteristic.PERMISSION_READ))
                addCharacteristic(BluetoothGattCharacteristic(STREAM,
                    BluetoothGattCharacteristic.PROPERTY_WRITE or
                        BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE).apply {
                    addDescriptor(BluetoothGattDescriptor(CCC,
                        BluetoothGattDescriptor.PERMISSION_WRITE))
                })
            }) == true)
        } catch (_: SecurityException) {
            stopAdvertising()
            failed("Bluetooth permission was removed; same-Wi-Fi discovery remains available")
        } catch (_: RuntimeException) {
            stopAdvertising()
            failed("Bluetooth discovery could not start; same-Wi-Fi discovery remains available")
        }
    }

    @SuppressLint("MissingPermission")
    private fun startAdvertising() {
        // Rechecked because the service-added callback can arrive after permissions or metadata
        // changed.
        if (!available() || info == null) return
        val callback = object : AdvertiseCallback() {
            override fun onStartFailure(errorCode: Int) =
                failed("Bluetooth advertising unavailable ($errorCode); same-Wi-Fi discovery remains available")
        }
        advertisement = callback
        try {
            // Low power and no time limit; connectable so scanners can open GATT, and the service
            // UUID is included so the scan filter in watch matches, while the device name is left
            // out. With no advertiser available, nothing starts and no failure is reported.
            adapter()?.bluetoothLeAdvertiser?.startAdvertising(
                AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_POWER)
                    .setConnectable(true)
                    .setTimeout(0)
                    .build(),
                AdvertiseData.Builder()
                    .addServiceUuid(ParcelUuid(SERVICE))
                    .setIncludeDeviceName(false)
                    .build(),
                callback
            )
        } catch (_: Exception) {
            failed("Bluetooth discovery unavailable")
        }
    }

    @SuppressLint("MissingPermission")
    fun stopAdvertising() {
        // Incrementing first makes every callback of the closing server ignore itself.
        advertiseGeneration++
        info = null
        advertisement?.let { runCatching { adapter()?.bluetoothLeAdvertiser?.stopAdvertising(it) } }
        advertisement = null
        // Iterates over a copy because each stream's closeTransport removes itself from the map.
        connections.values.toList().forEach { it.close() }
        connections.clear()
        runCatching { gattServer?.close() }
        gattServer = null
    }

    @SuppressLint("MissingPermission")
    fun watch() {
        // Repeated calls while a scan runs do nothing.
        if (watching || !available()) return
        watching = true
        val token = ++watchGeneration
        val callback = object : ScanCallback() {
            // Clears the flag so a later watch can start again.
            override fun onScanFailed(code: Int) {
                watching = false
                failed("Bluetooth nearby search unavailable ($code)")
            }
            override fun onScanResult(type: Int, result: ScanResult) {
                if (!watching || token != watchGeneration) return
                // Reading the address can throw when the connect permission is gone; such results
                // are skipped.
                val address = runCatching { result.device.address }.getOrNull() ?: return
                val now = SystemClock.elapsedRealtime()
                // An address is skipped within 30 s of its last inspection: seen at 100000 ms, it
                // is skipped at 120000 (20000 apart) and inspected again at 131000. Once 64
                // addresses are recorded, new ones are ignored until stopWatching clears the map.
                if (now - (inspected[address] ?: 0L) < 30_000 ||
                    inspected.size >= 64 && !inspected.containsKey(address)) return
                // Recorded before the task runs, so results arriving while it is queued or fails
                // are throttled too.
                inspected[address] = now
                try {
                    // The task rechecks the session because it can run after stopWatching or a
                    // newer watch. An inspect-only Client reads the metadata without subscribing,
                    // and `use` closes it on every path.
                    inspector.execute {
                        if (!watching || token != watchGeneration) return@execute
                        try {
                            Client(result.device, inspectOnly = true).use {
                                inspection = it
                                try {
                                    val metadata = it.ready()
                                    val peer = parse(metadata, address)
                                    // A peer is reported only if the scan that found it is still
                                    // the current one.
                                    if (watching && token == watchGeneration) found(peer)
                                } finally {
                                    inspection = null
                                }
                            }
                        } catch (error: Exception) {
                            // Only the exception class is logged; the device is retried after its
                            // 30 s throttle.
                            SyncDiagnostics.event(
                                "nearby.bluetooth_inspect_failed",
                                mapOf("reason" to error.javaClass.simpleName)
                            )
                        }
                    }
                } catch (_: RejectedExecutionException) {
                }
            }
        }
        // Only advertisements carrying this service UUID reach the callback.
        scan = callback
        try {
            adapter()?.bluetoothLeScanner?.startScan(
                listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICE)).build()),
                ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build(),
                callback
            )
        } catch (_: SecurityException) {
            watching = false
            scan = null
            failed("Bluetooth permission was removed")
        } catch (_: RuntimeException) {
            watching = false
            scan = null
            failed("Bluetooth nearby search unavailable")
        }
    }

    @SuppressLint("MissingPermission")
    fun stopWatching() {
        // Incrementing first makes queued and running inspections discard their result; closing
        // the inspection releases its blocked ready() at once instead of after 12 s.
        watchGeneration++
        watching = false
        inspection?.close()
        inspection = null
        scan?.let { runCatching { adapter()?.bluetoothLeScanner?.stopScan(it) } }
        scan = null
        // Clearing the throttle lets the next watch inspect every device again; clearing the queue
        // drops pending inspections.
        inspected.clear()
        inspector.queue.clear()
    }

    /**
     * Missing fields throw JSONException, and bad Base64 or a failed require throws
     * IllegalArgumentException. ttl is in milliseconds and must be at most one day, so ttl 60000
     * gives an expiry 60 s from now. The name must be non-blank and at most 80 characters, the key
     * must decode to 80 to 128 bytes, and the version must be 1. The result carries an empty
     * string and 0 in the two positions after the name.
     */
    private fun parse(o: JSONObject, address: String): NearbyShareLan.Peer {
        val id = o.getString("id")
        val name = o.getString("name")
        val ttl = o.getLong("ttl")
        require(ttl in 1..86_400_000L)
        val expires = System.currentTimeMillis() + ttl
        val key = Base64.getDecoder().decode(o.getString("key"))
        require(o.getInt("v") == 1 && SyncPairIdentity.validId(id) && name.isNotBlank() &&
            name.length <= 80 && key.size in 80..128)
        return NearbyShareLan.Peer(id, SyncFolderReplyState.safeName(name, "Nearby device"), "", 0, key, expires, address)
    }

    @SuppressLint("MissingPermission")
    fun connect(peer: NearbyShareLan.Peer): Socket {
        if (!available()) throw IllegalStateException("Enable Bluetooth and Nearby devices permission")
        val adapter = checkNotNull(adapter())
        val bluetooth = checkNotNull(peer.bluetooth)
        val device = adapter.getRemoteDevice(bluetooth)
        val client = Client(device, inspectOnly = false)
        return try {
            val current = parse(client.ready(), bluetooth)
            check(current.id == peer.id && current.publicKey.contentEquals(peer.publicKey)) {
                "Discovery changed. Choose the device again."
            }
            client
        } catch (error: Exception) {
            client.close()
            throw error
        }
    }

    /**
     * GATT client exposed as a socket. After connecting it requests MTU 517, then discovers
     * services and reads INFO. An inspect-only client stops there. A full client enables
     * notifications and writes CCC, and ready() is released once that write succeeds. Any failure
     * closes it, and closing also releases ready(), which then throws because isClosed is set.
     */
    private inner class Client(
        device: BluetoothDevice,
        private val inspectOnly: Boolean
    ) : SyncBufferedSocket() {
        /**
         * Released once metadata is ready (or after subscription for a full client), or when the
         * client closes.
         */
        private val available = CountDownLatch(1)
        @Volatile private var metadata: JSONObject? = null
        private var gatt: BluetoothGatt? = null
        private var stream: BluetoothGattCharacteristic? = null
        /**
         * Latch and status for the single write in flight, set by sendBytes and released by
         * onCharacteristicWrite or close.
         */
        @Volatile private var write: CountDownLatch? = null
        @Volatile private var writeStatus = BluetoothGatt.GATT_FAILURE

        init {
            try {
                // autoConnect false asks for a direct connection attempt over LE transport.
                gatt = device.connectGatt(this@NearbyShareBluetooth.context, false,
                    object : BluetoothGattCallback() {
                    @SuppressLint("MissingPermission")
                    override fun onConnectionStateChange(
                        bluetoothGatt: BluetoothGatt,
                        status: Int,
                        newState: Int
                    ) {
                        try {
                            // An error status or a disconnect ends the client; ready() is released
                            // so it does not wait out its timeout.
                            if (status != BluetoothGatt.GATT_SUCCESS ||
                                newState == BluetoothProfile.STATE_DISCONNECTED
                            ) {
                                if (status != BluetoothGatt.GATT_SUCCESS) {
                                    SyncDiagnostics.event(
                                        "nearby.bluetooth_connection_failed",
                                        mapOf("status" to status.toString())
                                    )
                                }
                                close()
                                available.countDown()
                            } else if (newState == BluetoothProfile.STATE_CONNECTED &&
                                !bluetoothGatt.requestMtu(517) && !bluetoothGatt.discoverServices()
                            ) {
                                close()
                            }
                        } catch (_: SecurityException) {
                            close()
                            available.countDown()
                        }
                    }
                    @SuppressLint("MissingPermission")
                    override fun onMtuChanged(bluetoothGatt: BluetoothGatt, mtu: Int, status: Int) {
                        try {
                            if (!bluetoothGatt.discoverServices()) close()
                        } catch (_: SecurityException) {
                            close()
                            available.countDown()
                        }
                    }
                    @SuppressLint("MissingPermission")
                    override fun onServicesDiscovered(bluetoothGatt: BluetoothGatt, status: Int) {
                        try {
                            // Kept for subscription and for sendBytes.
                            val service = bluetoothGatt.getService(SERVICE)
                            stream = service?.getCharacteristic(STREAM)
                            val information = service?.getCharacteristic(INFO)
                            if (status != BluetoothGatt.GATT_SUCCESS || information == null ||
                                stream == null || !bluetoothGatt.readCharacteristic(information)
                            ) close()
                        } catch (_: SecurityException) {
                            close()
                            available.countDown()
                        }
                    }
                    @SuppressLint("MissingPermission")
                    private fun read(
                        bluetoothGatt: BluetoothGatt,
                        characteristic: BluetoothGattCharacteristic,
                        value: ByteArray,
                        status: Int
                    ) {
                        if (characteristic.uuid != INFO) return
                        try {
                            require(status == BluetoothGatt.GATT_SUCCESS && value.size <= 512)
                            metadata = JSONObject(String(value, Charsets.UTF_8))
                        } catch (_: Exception) {
                            close(); return
                        }
                        try {
                            // Inspection needs only the metadata, so it releases ready() without
                            // subscribing.
                            if (inspectOnly) { available.countDown(); return }
                            val chunk = checkNotNull(stream)
                            // setCharacteristicNotification enables local delivery only; the CCC
                            // write tells the server, which rejects stream writes until it sees
                            // it. From API 33 writeDescriptor takes the value and returns a status
                            // code; earlier versions take the value from the descriptor and return
                            // a boolean.
                            check(bluetoothGatt.setCharacteristicNotification(chunk, true))
                            val descriptor = checkNotNull(chunk.getDescriptor(CCC))
                            val accepted = if (Build.VERSION.SDK_INT >= 33) {
                                bluetoothGatt.writeDescriptor(
                                    descriptor,
                                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                                ) == BluetoothStatusCodes.SUCCESS
                            } else {
                                @Suppress("DEPRECATION")
                                descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                                @Suppress("DEPRECATION")
                                bluetoothGatt.writeDescriptor(descriptor)
                            }
                            check(accepted)
                        } catch (_: Exception) {
                            close()
                        }
                    }
                    // A null value becomes empty, which fails JSON parsing and closes the client.
                    @Deprecated("Required callback on Android 12 and older")
                    @Suppress("DEPRECATION")
                    override fun onCharacteristicRead(
                        bluetoothGatt: BluetoothGatt,
                        characteristic: BluetoothGattCharacteristic,
                        status: Int
                    ) = read(
                        bluetoothGatt,
                        characteristic,
                        characteristic.value ?: ByteArray(0),
                        status)
                    override fun onCharacteristicRead(
                        bluetoothGatt: BluetoothGatt,
                        characteristic: BluetoothGattCharacteristic,
                        value: ByteArray,
                        status: Int
                    ) = read(bluetoothGatt, characteristic, value, status)
                    override fun onDescriptorWrite(
                        bluetoothGatt: BluetoothGatt,
                        descriptor: BluetoothGattDescriptor,
                        status: Int
                    ) {
                        // A confirmed subscription completes the handshake for a full client.
                        if (status == BluetoothGatt.GATT_SUCCESS) available.countDown() else close()
                    }
                    // Records the status before releasing the latch so sendBytes reads the status
                    // for this write.
                    override fun onCharacteristicWrite(
                        bluetoothGatt: BluetoothGatt,
                        characteristic: BluetoothGattCharacteristic,
                        status: Int
                    ) { writeStatus = status; write?.countDown() }
                    @Deprecated("Required callback on Android 12 and older")
                    @Suppress("DEPRECATION")
                    override fun onCharacteristicChanged(
                        bluetoothGatt: BluetoothGatt,
                        characteristic: BluetoothGattCharacteristic
                    ) { if (characteristic.uuid == STREAM) received(characteristic.value ?: ByteArray(0)) }
                    override fun onCharacteristicChanged(
                        bluetoothGatt: BluetoothGatt,
                        characteristic: BluetoothGattCharacteristic,
                        value: ByteArray
                    ) { if (characteristic.uuid == STREAM) received(value) }
                }, BluetoothDevice.TRANSPORT_LE)
                // If a callback closed the client before connectGatt returned, closeTransport saw
                // no handle, so the handle is released here.
                if (isClosed) {
                    val leaked = gatt
                    gatt = null
                    runCatching { leaked?.disconnect() }
                    runCatching { leaked?.close() }
                }
            } catch (error: SecurityException) {
                close()
                throw IOException("Bluetooth permission was removed", error)
            }
        }

        /**
         * Times out after 12 s. On a closed client it throws even if the latch was released, so
         * metadata is non-null on the successful path.
         */
        fun ready(): JSONObject {
            if (!available.await(12, TimeUnit.SECONDS) || isClosed)
                throw IllegalStateException("Nearby device could not be reached")
            return checkNotNull(metadata)
        }

        /**
         * GATT has no Nagle delay to turn off.
         */
        override fun setTcpNoDelay(on: Boolean) = Unit

        @SuppressLint("MissingPermission")
        override fun sendBytes(bytes: ByteArray) {
            try {
                synchronized(this) {
                    // Each write carries at most 20 bytes and waits for its acknowledgement.
                    bytes.asList().chunked(20).forEach { part ->
                        check(!isClosed)
                        val active = checkNotNull(gatt)
                        val chunk = checkNotNull(stream)
                        val done = CountDownLatch(1)
                        write = done
                        writeStatus = BluetoothGatt.GATT_FAILURE
                        val value = part.toByteArray()
                        val accepted = if (Build.VERSION.SDK_INT >= 33) {
                            active.writeCharacteristic(chunk, value,
                                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) ==
                                BluetoothStatusCodes.SUCCESS
                        } else {
                            // Before API 33 the write type and payload are set on the
                            // characteristic itself.
                            @Suppress("DEPRECATION")
                            chunk.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                            @Suppress("DEPRECATION")
                            chunk.value = value
                            @Suppress("DEPRECATION") active.writeCharacteristic(chunk)
                        }
                        check(accepted && done.await(5, TimeUnit.SECONDS) &&
                            writeStatus == BluetoothGatt.GATT_SUCCESS) { "Nearby Bluetooth connection lost" }
                    }
                }
            } catch (error: SecurityException) {
                close()
                throw IOException("Bluetooth permission was removed", error)
            }
        }

        @SuppressLint("MissingPermission")
        override fun closeTransport() {
            // Releases ready() and any waiting write so they fail quickly. The handle is cleared
            // so a later sendBytes fails its null check and a second close does nothing.
            available.countDown()
            write?.countDown()
            val active = gatt
            gatt = null
            runCatching { active?.disconnect() }
            runCatching { active?.close() }
        }
    }

    /**
     * Server-side socket for one connected device. Inbound bytes arrive via input from accepted
     * writes, and outbound bytes go out as notifications confirmed through ack.
     */
    private inner class ServerStream(private val device: BluetoothDevice) : SyncBufferedSocket() {
        /**
         * Set by a valid CCC write; stream writes are refused until then.
         */
        @Volatile var subscribed = false
        /**
         * Ensures `incoming` sees this stream once, on its first write, after that write's bytes
         * are buffered.
         */
        private val started = AtomicBoolean(false)
        @Volatile private var delivered: CountDownLatch? = null
        @Volatile private var deliveryStatus = BluetoothGatt.GATT_FAILURE

        /**
         * Buffers before announcing, so the reader handed this socket already finds the first
         * bytes.
         */
        fun input(bytes: ByteArray) {
            received(bytes)
            if (started.compareAndSet(false, true)) incoming(this)
        }

        /**
         * Records the status before releasing the latch so sendBytes reads the status for this
         * notification.
         */
        fun ack(status: Int) {
            deliveryStatus = status
            delivered?.countDown()
        }
        override fun setTcpNoDelay(on: Boolean) = Unit

        @SuppressLint("MissingPermission")
        override fun sendBytes(bytes: ByteArray) {
            try {
                synchronized(this) {
                    // Each notification carries at most 20 bytes and waits until it was sent.
                    bytes.asList().chunked(20).forEach { part ->
                        check(!isClosed)
                        // Looked up for each piece, so a server closed by stopAdvertising makes
                        // the next piece fail its null check.
                        val server = checkNotNull(this@NearbyShareBluetooth.gattServer)
                        val characteristic = checkNotNull(server.getService(SERVICE)?.getCharacteristic(STREAM))
                        val done = CountDownLatch(1)
                        delivered = done
                        deliveryStatus = BluetoothGatt.GATT_FAILURE
                        val value = part.toByteArray()
                        val queued = if (Build.VERSION.SDK_INT >= 33) {
                            // false requests a notification, not an indication; onNotificationSent
                            // still reports when it went out.
                            server.notifyCharacteristicChanged(device, characteristic, false, value) ==
                                BluetoothStatusCodes.SUCCESS
                        } else {
                            @Suppress("DEPRECATION") characteristic.value = value
                            @Suppress("DEPRECATION")
                            server.notifyCharacteristicChanged(device, characteristic, false)
                        }
                        check(queued && done.await(5, TimeUnit.SECONDS) &&
                            deliveryStatus == BluetoothGatt.GATT_SUCCESS) { "Nearby Bluetooth connection lost" }
                    }
                }
            } catch (error: SecurityException) {
                close()
                throw IOException("Bluetooth permission was removed", error)
            }
        }

        /**
         * Releases a waiting send. remove(key, this) leaves a newer stream for the same address in
         * place, and cancelling drops the link to the device.
         */
        override fun closeTransport() {
            delivered?.countDown()
            connections.remove(device.address, this)
            runCatching { gattServer?.cancelConnection(device) }
        }
    }
}
