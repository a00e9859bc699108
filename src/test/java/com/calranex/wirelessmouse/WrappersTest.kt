package com.calranex.wirelessmouse

import android.Manifest.permission
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothHidDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.anyInt
import org.mockito.Mockito.mock
import org.mockito.Mockito.never
import org.mockito.Mockito.times
import org.mockito.Mockito.verify
import org.mockito.Mockito.`when`
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class WrappersTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(BluetoothManager::class.java)!!
    private val device = manager.adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF")
    private val other = manager.adapter.getRemoteDevice("11:22:33:44:55:66")
    private val hid = mock(BluetoothHidDevice::class.java)

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(permission.BLUETOOTH_CONNECT, permission.POST_NOTIFICATIONS)
        shadowOf(manager.adapter).setProfileProxy(BluetoothProfile.HID_DEVICE, hid)
    }

    private fun startActivity() = Robolectric.buildActivity(MainActivity::class.java).create().get()

    @Test
    fun hidDeviceWrapperReachesTheProxyOnlyWithPermission() {
        val wrapper = startActivity().hidDeviceWrapper
        // The same address twice: only the first match is disconnected.
        `when`(hid.connectedDevices).thenReturn(listOf(other, device, manager.adapter.getRemoteDevice(device.address)))
        wrapper.disconnectByAddress("aa:BB:cc:DD:ee:FF")
        verify(hid, times(1)).disconnect(device)
        verify(hid, never()).disconnect(other)
        wrapper.sendReport(device, 0, byteArrayOf(1, 0, 0, 0))
        verify(hid).sendReport(device, 0, byteArrayOf(1, 0, 0, 0))

        shadowOf(app).denyPermissions(permission.BLUETOOTH_CONNECT)
        assertEquals(false, wrapper.sendReport(device, 0, byteArrayOf(0, 0, 0, 0)))
        assertEquals(emptyList<Any>(), wrapper.getConnectedDevices())
        wrapper.disconnectAll()
        verify(hid, times(1)).sendReport(any(), anyInt(), any())
        verify(hid, times(1)).disconnect(any())
    }

    @Test
    fun gattServerWrapperServesAndCancelsOnlyWithPermission() {
        val wrapper = startActivity().gattServerWrapper
        val uuid = UUID.randomUUID()
        val service = BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        assertTrue(wrapper.addService(service))
        assertSame(service, wrapper.getService(uuid))
        assertTrue(wrapper.removeService(service))
        assertNull(wrapper.getService(uuid))

        val server = manager.openGattServer(app, object : android.bluetooth.BluetoothGattServerCallback() {})
        wrapper.setGattServer(server)
        wrapper.cancelConnectionByAddress(listOf(other, device), "aa:BB:cc:DD:ee:FF")
        assertTrue(shadowOf(server).isConnectionCancelled(device))
        assertFalse(shadowOf(server).isConnectionCancelled(other))

        shadowOf(app).denyPermissions(permission.BLUETOOTH_CONNECT)
        wrapper.cancelConnections(listOf(other))
        assertFalse(shadowOf(server).isConnectionCancelled(other))
        assertFalse(wrapper.addService(service))
    }

    @Test
    fun bluetoothManagerWrapperAnswersAfterInitializeWithPermission() {
        shadowOf(manager).addDevice(BluetoothProfile.GATT_SERVER, BluetoothProfile.STATE_CONNECTED, device)
        val wrapper = BluetoothManagerWrapper(app)
        assertEquals(emptyList<Any>(), wrapper.getConnectedDevices(BluetoothProfile.GATT_SERVER))
        assertEquals(-1, wrapper.getConnectionState(device, BluetoothProfile.GATT_SERVER))

        wrapper.initialize()
        assertEquals(listOf(device), wrapper.getConnectedDevices(BluetoothProfile.GATT_SERVER))
        assertEquals(BluetoothProfile.STATE_CONNECTED, wrapper.getConnectionState(device, BluetoothProfile.GATT_SERVER))

        shadowOf(app).denyPermissions(permission.BLUETOOTH_CONNECT)
        assertEquals(emptyList<Any>(), wrapper.getConnectedDevices(BluetoothProfile.GATT_SERVER))
        assertEquals(-1, wrapper.getConnectionState(device, BluetoothProfile.GATT_SERVER))
    }

    @Test
    fun permissionChecksFollowTheirPermission() {
        val checks = PermissionUtils.instance
        for ((name, check) in listOf(
            permission.BLUETOOTH_ADVERTISE to checks::hasAdvertisePermission,
            permission.BLUETOOTH_CONNECT to checks::hasConnectPermission,
            permission.BLUETOOTH_SCAN to checks::hasScanPermission,
            permission.CAMERA to checks::hasCameraPermission,
            permission.POST_NOTIFICATIONS to checks::hasPostNotificationPermission,
        )) {
            shadowOf(app).grantPermissions(name)
            assertTrue(name, check(app))
            shadowOf(app).denyPermissions(name)
            assertFalse(name, check(app))
        }
    }

    @Test
    fun cameraCheckerFollowsTheFeatureAndThePermission() {
        val checker = CameraChecker(app)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        shadowOf(app).grantPermissions(permission.CAMERA)
        assertTrue(checker.hasCameraFeature())
        assertTrue(checker.hasCameraPermission())

        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false)
        shadowOf(app).denyPermissions(permission.CAMERA)
        assertFalse(checker.hasCameraFeature())
        assertFalse(checker.hasCameraPermission())
    }
}
