package com.calranex.wirelessmouse

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHidDevice
import android.bluetooth.BluetoothHidDeviceAppSdpSettings
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.pm.PackageManager
import android.os.Looper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.isNull
import org.mockito.Mockito.mock
import org.mockito.Mockito.never
import org.mockito.Mockito.verify
import org.mockito.Mockito.`when`
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(BluetoothManager::class.java)!!
    private val device = manager.adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF")

    // Robolectric has no HID device service: a mock stands in for the proxy.
    private val hid = mock(BluetoothHidDevice::class.java)

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(BLUETOOTH_CONNECT, POST_NOTIFICATIONS)
        shadowOf(manager.adapter).setProfileProxy(BluetoothProfile.HID_DEVICE, hid)
    }

    private fun hidCallback(): BluetoothHidDevice.Callback {
        val callback = ArgumentCaptor.forClass(BluetoothHidDevice.Callback::class.java)
        verify(hid).registerApp(any(), isNull(), isNull(), any(), callback.capture())
        return callback.value
    }

    private fun startedServiceNotification(): Notification {
        val intent = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(ConnectionService::class.java, intent).create().startCommand(0, 1).get()
        return shadowOf(service).lastForegroundNotification
    }

    @Test
    fun startRegistersTheMouseAppAndDestroyUnregistersIt() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        val activity = controller.get()

        assertNotNull(app.getSystemService(NotificationManager::class.java)!!
            .getNotificationChannel(app.getString(R.string.connection_channel_id)))
        assertTrue(activity.gattServerWrapper.isServerOpen())
        assertTrue(activity.hidDeviceWrapper.isProxyReady())
        val sdp = ArgumentCaptor.forClass(BluetoothHidDeviceAppSdpSettings::class.java)
        verify(hid).registerApp(sdp.capture(), isNull(), isNull(), any(), any())
        assertEquals(BluetoothHidDevice.SUBCLASS1_MOUSE, sdp.value.subclass)

        controller.destroy()
        verify(hid).unregisterApp()
        assertFalse(activity.hidDeviceWrapper.isProxyReady())
    }

    @Test
    fun startAsksForEachMissingPermissionOnceAndRegistersNothingWithoutConnect() {
        shadowOf(app).denyPermissions(BLUETOOTH_CONNECT, POST_NOTIFICATIONS)
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        val denied = intArrayOf(PackageManager.PERMISSION_DENIED)

        val first = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(BLUETOOTH_CONNECT), first.requestedPermissions)
        activity.onRequestPermissionsResult(first.requestCode, first.requestedPermissions, denied)
        val second = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(POST_NOTIFICATIONS), second.requestedPermissions)
        activity.onRequestPermissionsResult(second.requestCode, second.requestedPermissions, denied)

        assertTrue(second === shadowOf(activity).lastRequestedPermission)
        assertFalse(activity.gattServerWrapper.isServerOpen())
        verify(hid, never()).registerApp(any(), any(), any(), any(), any())
    }

    @Test
    fun hostConnectingShowsTheNotificationAndDisconnectingStopsIt() {
        Robolectric.buildActivity(MainActivity::class.java).create()
        val callback = hidCallback()

        shadowOf(device).setName("Laptop")
        callback.onConnectionStateChanged(device, BluetoothProfile.STATE_CONNECTED)
        val notification = startedServiceNotification()
        assertEquals("Laptop is connected", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Disconnect", notification.actions.single().title)
        assertEquals(app.getString(R.string.connection_channel_id), notification.channelId)
        assertEquals(MainActivity::class.java.name,
            shadowOf(notification.contentIntent).savedIntent.component!!.className)

        shadowOf(device).setName(null)
        callback.onConnectionStateChanged(device, BluetoothProfile.STATE_CONNECTED)
        assertEquals("Connected", startedServiceNotification().extras.getString(Notification.EXTRA_TITLE))

        callback.onConnectionStateChanged(device, BluetoothProfile.STATE_DISCONNECTED)
        assertEquals(ConnectionService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun disconnectButtonDropsTheHostsAndStopsTheService() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        `when`(hid.connectedDevices).thenReturn(listOf(device))
        shadowOf(manager).addDevice(BluetoothProfile.GATT_SERVER, BluetoothProfile.STATE_CONNECTED, device)
        // The server MainActivity opened is not reachable from here: hand over one the test can inspect.
        val server = manager.openGattServer(app, object : android.bluetooth.BluetoothGattServerCallback() {})
        activity.gattServerWrapper.setGattServer(server)
        hidCallback().onConnectionStateChanged(device, BluetoothProfile.STATE_CONNECTED)

        startedServiceNotification().actions.single().actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()

        verify(hid).disconnect(device)
        assertTrue(shadowOf(server).isConnectionCancelled(device))
        assertEquals(ConnectionService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
