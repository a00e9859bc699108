/*
 * Wraps the BluetoothHidDevice profile proxy, which arrives through setHidDevice and is null until
 * then. HID device calls exist only from Android P, so each forwarding method first checks the API
 * level and the connect permission. When a check fails, it does nothing or returns false or an
 * empty list. registerApp and sendReport return Boolean?: a failed check yields false, while a
 * missing proxy yields null. closeProxy releases the proxy through the adapter and clears it.
 */
package com.calranex.wirelessmouse

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHidDevice
import android.bluetooth.BluetoothHidDeviceAppQosSettings
import android.bluetooth.BluetoothHidDeviceAppSdpSettings
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import java.util.Locale
import java.util.concurrent.Executor

class HidDeviceWrapper(ctx: Context) {
    private var hidDevice: BluetoothHidDevice? = null
    private var context: Context = ctx

    private fun hasConnectPermission(): Boolean {
        return PermissionUtils.instance.hasConnectPermission(context)
    }

    fun isSupported(): Boolean {
        // True only on P or later with a proxy present. closeProxy relies on this.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) && isProxyReady()
    }

    @SuppressLint("MissingPermission")
    fun closeProxy(adapter: BluetoothAdapter) {
        if (isSupported()) {
            // The !! holds because isSupported has just confirmed the proxy is non-null.
            adapter.closeProfileProxy(BluetoothProfile.HID_DEVICE, hidDevice!!)
            hidDevice = null
        }
    }

    @SuppressLint("MissingPermission")
    fun connectDevice(device: BluetoothDevice) {
        if (!hasConnectPermission() || (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)) return
        hidDevice?.connect(device)
    }

    @SuppressLint("MissingPermission")
    fun disconnectAll() {
        if (!hasConnectPermission() || (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)) return
        // Iterates over getConnectedDevices, which already returns an empty list when the proxy is
        // missing, so nothing is disconnected in that case.
        for (device in getConnectedDevices()) {
            hidDevice?.disconnect(device)
        }
    }

    @SuppressLint("MissingPermission")
    fun disconnectByAddress(address: String) {
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.P) || !hasConnectPermission()) return

        for (device in getConnectedDevices()) {
            // Case-insensitive with Locale.ROOT, so "AA:BB" matches "aa:bb". Only the first
            // matching device is disconnected.
            if (device.address.lowercase(Locale.ROOT) == address.lowercase(Locale.ROOT)) {
                hidDevice?.disconnect(device)
                break
            }
        }
    }

    @SuppressLint("MissingPermission")
    fun getConnectedDevices(): List<BluetoothDevice> {
        return if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.P) || !hasConnectPermission()) ArrayList()
        else (hidDevice?.connectedDevices ?: ArrayList())
    }

    fun isProxyReady(): Boolean {
        return hidDevice != null
    }

    @SuppressLint("MissingPermission")
    fun registerApp(
        sdp: BluetoothHidDeviceAppSdpSettings,
        inQos: BluetoothHidDeviceAppQosSettings?,
        outQos: BluetoothHidDeviceAppQosSettings?,
        executor: Executor,
        hidCallback: BluetoothHidDevice.Callback,
    ): Boolean? {
        // false means the level or permission check failed, null means no proxy was set, and
        // anything else is the proxy's own result.
        return if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.P) || !hasConnectPermission()) (false)
        else (hidDevice?.registerApp(sdp, inQos, outQos, executor, hidCallback))
    }

    @SuppressLint("MissingPermission")
    fun replyReport(
        device: BluetoothDevice,
        type: Byte,
        id: Byte,
        data: ByteArray,
    ) {
        if (!hasConnectPermission() || (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)) return
        // Answers a host's report request with the given report type, id and data.
        hidDevice?.replyReport(device, type, id, data)
    }

    @SuppressLint("MissingPermission")
    fun reportError(device: BluetoothDevice, error: Byte) {
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.P) || !hasConnectPermission()) return
        hidDevice?.reportError(device, error)
    }

    @SuppressLint("MissingPermission")
    fun sendReport(
        device: BluetoothDevice,
        id: Int,
        data: ByteArray,
    ): Boolean? {
        return if (!hasConnectPermission() || (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)) (false)
        else (hidDevice?.sendReport(device, id, data))
    }

    fun setHidDevice(device: BluetoothHidDevice?) {
        hidDevice = device
    }

    @SuppressLint("MissingPermission")
    fun unregisterApp() {
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.P) || !hasConnectPermission()) return
        hidDevice?.unregisterApp()
    }
}
