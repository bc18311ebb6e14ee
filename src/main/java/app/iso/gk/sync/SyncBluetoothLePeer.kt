/*
 * Scans BLE for a peer advertising the service UUID for the given reference and port, and returns
 * the first matching device together with the PSM and multiplexing flag read from its UUID. The
 * scan callbacks put at most one outcome into a single-slot queue. The calling thread blocks up to
 * 15 seconds for it and stops the scan either way.
 */
package app.iso.gk.sync

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.ParcelUuid
import java.io.IOException
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

@SuppressLint("MissingPermission")
internal object SyncBluetoothLePeer {
    data class Channel(
        val device: BluetoothDevice,
        val endpoint: SyncBluetoothAdvertisement.Endpoint,
    )

    fun discover(adapter: BluetoothAdapter, ref: String, port: Int): Channel {
        val scanner = adapter.bluetoothLeScanner
            ?: throw IOException("Turn on Bluetooth on both devices")
        /**
         * The queue holds lambdas, so a scan failure is thrown on the caller's thread when
         * invoked, not inside the callback. With capacity 1, later offers are dropped, so the
         * first result or failure wins.
         */
        val found = ArrayBlockingQueue<() -> Channel>(1)
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // A record may list several UUIDs. endpoint checks each one in full and skips any
                // for another reference or port, or with a PSM outside 128..255.
                result.scanRecord?.serviceUuids.orEmpty().forEach { uuid ->
                    val endpoint = SyncBluetoothAdvertisement.endpoint(
                        uuid.toString(),
                        ref,
                        port,
                    ) ?: return@forEach
                    found.offer { Channel(result.device, endpoint) }
                }
            }

            override fun onScanFailed(errorCode: Int) {
                found.offer { throw IOException("Bluetooth discovery failed ($errorCode)") }
            }
        }
        /**
         * The value 128 only fills the PSM field so that encode accepts it; the mask below removes
         * that field from the match.
         */
        val service = ParcelUuid.fromString(
            SyncBluetoothAdvertisement.encode(ref, port, 128),
        )
        // Match the identity part of the UUID and ignore the trailing PSM field
        val mask = ParcelUuid.fromString("ffffffff-ffff-ffff-ffff-ffffffff0000")
        val filter = ScanFilter.Builder().setServiceUuid(service, mask).build()
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        scanner.startScan(listOf(filter), settings, callback)
        return try {
            // poll returns null when nothing arrives within 15 seconds.
            found.poll(15, TimeUnit.SECONDS)?.invoke()
                ?: throw IOException("Open Bluetooth Sync on the paired device")
        } finally {
            // This runs on success, timeout and thrown failure alike, so the scan never outlives
            // the call.
            scanner.stopScan(callback)
        }
    }
}
