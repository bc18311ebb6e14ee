/*
 * Opens an L2CAP server channel, advertises a connectable BLE service UUID that carries its PSM,
 * and hands each accepted socket to accept on a background daemon thread. An advertising failure,
 * an accept error and an explicit call all end in close, which stops advertising and closes the
 * server and may run more than once.
 */
package app.iso.gk.sync

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.os.ParcelUuid
import java.io.Closeable
import java.io.IOException

@SuppressLint("MissingPermission")
internal class SyncBluetoothLeListener(
    adapter: BluetoothAdapter,
    deviceRef: String,
    port: Int,
    private val accept: (BluetoothSocket) -> Unit,
) : Closeable {
    /**
     * This is resolved before the server channel is opened, so a missing advertiser throws without
     * leaving a channel open.
     */
    private val advertiser = requireNotNull(adapter.bluetoothLeAdvertiser)
    private val server = adapter.listenUsingL2capChannel()
    private val callback = object : AdvertiseCallback() {
        override fun onStartFailure(errorCode: Int) {
            SyncDiagnostics.event(
                "bluetooth.advertisement_failed",
                mapOf("code" to errorCode),
            )
            close()
        }
    }

    init {
        try {
            // encode requires the PSM that the system assigned to be in 128..255 and the reference
            // to be 16 lowercase hex digits; otherwise it throws and the catch closes the channel.
            val identifier = SyncBluetoothAdvertisement.encode(deviceRef, port, server.psm)
            val data = AdvertiseData.Builder()
                .addServiceUuid(ParcelUuid.fromString(identifier)).build()
            val settings = AdvertiseSettings.Builder()
                .setConnectable(true)
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED).build()
            advertiser.startAdvertising(settings, data, callback)
            // The thread is a daemon, so it never keeps the process alive.
            Thread(::acceptLoop, "sync-bluetooth-le").apply { isDaemon = true }.start()
        } catch (failure: Exception) {
            close()
            throw failure
        }
    }

    private fun acceptLoop() {
        while (true) {
            // An IOException ends the loop, including the one raised when close shuts the server.
            try { accept(server.accept()) } catch (_: IOException) { close(); break }
        }
    }

    override fun close() {
        // runCatching keeps a repeated or failing close from throwing.
        runCatching { advertiser.stopAdvertising(callback) }
        runCatching { server.close() }
    }
}
