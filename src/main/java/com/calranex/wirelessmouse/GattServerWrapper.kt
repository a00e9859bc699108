/*
 * Wraps a BluetoothGattServer that arrives through setGattServer and stays null until then. Each
 * operation that needs the connect permission checks it first. When the permission is missing or
 * no server is set, the operation does nothing or returns a neutral value: false, null, an empty
 * list or Integer.MAX_VALUE. The two notify methods split by API level, so only one of them
 * reaches the server on a given device.
 */
package com.calranex.wirelessmouse

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.content.Context
import android.os.Build
import java.util.Locale
import java.util.UUID

class GattServerWrapper(cxt: Context) {

    private var gattServer: BluetoothGattServer? = null

    private var context: Context = cxt

    private fun hasConnectPermission(): Boolean {
        return PermissionUtils.instance.hasConnectPermission(context)
    }

    @SuppressLint("MissingPermission")
    fun addService(service: BluetoothGattService): Boolean {
        return if (!hasConnectPermission()) false
        else (gattServer?.addService(service) ?: false)
    }

    @SuppressLint("MissingPermission")
    fun clearServices() {
        if (hasConnectPermission()) gattServer?.clearServices()
    }

    @SuppressLint("MissingPermission")
    fun closeServer() {
        if (hasConnectPermission()) gattServer?.close()
    }

    @SuppressLint("MissingPermission")
    fun connectDevice(device: BluetoothDevice, autoConnect: Boolean): Boolean {
        return if (!hasConnectPermission()) false
        else (gattServer?.connect(device, autoConnect) ?: false)
    }

    // Cancels the connection of the first device whose address matches, ignoring case.
    @SuppressLint("MissingPermission")
    fun cancelConnectionByAddress(connectedDevices: List<BluetoothDevice>, address: String) {
        if (!hasConnectPermission()) return

        // Locale.ROOT keeps the lowercasing independent of the device language, so "AA:BB" and
        // "aa:bb" compare equal everywhere.
        for (device in connectedDevices) {
            if (device.address.lowercase(Locale.ROOT) == address.lowercase(Locale.ROOT)) {
                gattServer?.cancelConnection(device)
                break
            }
        }
    }

    @SuppressLint("MissingPermission")
    fun cancelConnections(connectedDevices: List<BluetoothDevice>) {
        if (!hasConnectPermission()) return

        for (device in connectedDevices) {
            gattServer?.cancelConnection(device)
        }
    }

    fun getService(uuid: UUID): BluetoothGattService? {
        return gattServer?.getService(uuid)
    }

    fun getServices(): List<BluetoothGattService> {
        // Returns a fresh empty list rather than null when no server is set.
        return gattServer?.services ?: ArrayList()
    }

    fun isServerOpen(): Boolean {
        return gattServer != null
    }

    @SuppressLint("MissingPermission")
    fun notifyCharacteristicChanged(
        device: BluetoothDevice,
        characteristic: BluetoothGattCharacteristic,
        confirm: Boolean,
        value: ByteArray,
    ): Int {
        // This only calls the server from TIRAMISU on, where the value travels with the call.
        // Below that, without permission or with no server, Integer.MAX_VALUE is returned so
        // callers can tell the call was skipped.
        return if (!hasConnectPermission() || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) Integer.MAX_VALUE
        else (gattServer?.notifyCharacteristicChanged(device, characteristic, confirm, value)
            ?: Integer.MAX_VALUE)
    }

    @SuppressLint("MissingPermission")
    fun notifyCharacteristicChangedLegacy(
        device: BluetoothDevice, characteristic: BluetoothGattCharacteristic, confirm: Boolean,
    ): Boolean {
        // Counterpart for releases before TIRAMISU, where the characteristic's own stored value is
        // sent. From TIRAMISU on it returns false, so callers choose one variant by API level.
        return if (!hasConnectPermission() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) false
        else (gattServer?.notifyCharacteristicChanged(device, characteristic, confirm) ?: false)
    }

    @SuppressLint("MissingPermission")
    fun removeService(service: BluetoothGattService): Boolean {
        return if (!hasConnectPermission()) false else (gattServer?.removeService(service) ?: false)
    }

    @SuppressLint("MissingPermission")
    fun sendResponse(
        device: BluetoothDevice, requestId: Int, status: Int, offset: Int, value: ByteArray?,
    ) {
        // Skipped silently without permission or a server, so the pending request gets no reply
        // from this call.
        if (hasConnectPermission()) gattServer?.sendResponse(device, requestId, status, offset, value)
    }

    fun setGattServer(server: BluetoothGattServer?) {
        // Passing null detaches the server and makes isServerOpen report false. The old server is
        // not closed here.
        gattServer = server
    }
}
