/*
 * Holds a lazily resolved system BluetoothManager and forwards adapter, connected-device,
 * connection-state and GATT-server calls to it. initialize() must run first. Until then the
 * manager is null, so getConnectedDevices, getConnectionState and openGattServer fall back to an
 * empty list, -1 or null, while getAdapter uses the default adapter instead. Each guarded call
 * checks the connect permission through PermissionUtils before it touches the manager.
 */
package com.calranex.wirelessmouse

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothManager
import android.content.Context

class BluetoothManagerWrapper(applicationContext: Context) {
    private var bluetoothManager: BluetoothManager? = null
    private val context: Context = applicationContext

    private fun resolveBluetoothManager(): BluetoothManager? {
        // Returns the cached manager if one is already set. Otherwise it asks the context for the
        // system service, and any failure, including a null service that fails the cast, becomes
        // null.
        return bluetoothManager ?: try {
            context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun hasConnectPermission(): Boolean {
        return PermissionUtils.instance.hasConnectPermission(context)
    }

    fun getAdapter(): BluetoothAdapter? {
        return try {
            if (isManagerReady()) (bluetoothManager?.adapter)
            else BluetoothAdapter.getDefaultAdapter()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    @SuppressLint("MissingPermission")
    fun getConnectedDevices(profile: Int): List<BluetoothDevice> {
        return if (!hasConnectPermission()) ArrayList()
        else (bluetoothManager?.getConnectedDevices(profile) ?: ArrayList())
    }

    @SuppressLint("MissingPermission")
    fun getConnectionState(device: BluetoothDevice, profile: Int): Int {
        // -1 covers both a missing permission and an uninitialized manager.
        return if (!hasConnectPermission()) -1
        else (bluetoothManager?.getConnectionState(device, profile) ?: -1)
    }

    fun initialize() {
        bluetoothManager = resolveBluetoothManager()
    }

    fun isManagerReady(): Boolean {
        return bluetoothManager != null
    }

    @SuppressLint("MissingPermission")
    fun openGattServer(context: Context?, bluetoothGattServerCallback: BluetoothGattServerCallback): BluetoothGattServer? {
        return if (!hasConnectPermission()) null
        else (bluetoothManager?.openGattServer(context, bluetoothGattServerCallback))
    }

}
