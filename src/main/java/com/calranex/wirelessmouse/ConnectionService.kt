/*
 * Runs a foreground service that keeps a connection notification showing. onCreate posts a plain
 * Connected notification so the service reaches the foreground early. onStartCommand then replaces
 * it under the same notification id with one that names the device, opens MainActivity on tap and
 * carries a Disconnect action that sends a broadcast. Binding returns a LocalBinder that has no
 * members. Failures while building or posting either notification are printed and swallowed.
 */
package com.calranex.wirelessmouse

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

class ConnectionService() : Service() {

    // Binder given to clients
    private val binder = LocalBinder()

    /**
     * Class used for the client Binder.
     */
    inner class LocalBinder : Binder()

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    override fun onCreate() {
        super.onCreate()

        try {
            val notification: Notification =
                NotificationCompat.Builder(
                    this,
                    getString(R.string.connection_channel_id),
                )
                    .setContentTitle("Connected")
                    .setContentText("")
                    .setSmallIcon(R.drawable.baseline_mouse_24)
                    .build()

            // This runs only on O and above. The connected-device service type is passed from R
            // on, and 0 from O through Q.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ServiceCompat.startForeground(
                    this,
                    resources.getInteger(R.integer.connection_channel_notification),
                    notification,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE else 0,
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            // The name stays empty when there is no intent or no extra, and the empty name selects
            // the plain Connected title below.
            var deviceName = ""

            if (intent != null) {
                val extraDeviceName = getString(R.string.EXTRA_DEVICE_NAME)
                if (intent.hasExtra(extraDeviceName)) {
                    deviceName = intent.getStringExtra(extraDeviceName) ?: ""
                }
            }

            // The Disconnect action sends a broadcast whose action is the ACTION_DISCONNECT
            // string. The intent is immutable, so whoever holds it cannot change it.
            val pendingIntent = PendingIntent.getBroadcast(applicationContext, -1,
                Intent(getString(R.string.ACTION_DISCONNECT))
                , PendingIntent.FLAG_IMMUTABLE)

            val disconnectAction: NotificationCompat.Action =
                NotificationCompat.Action(null, "Disconnect", pendingIntent)

            val pendingActivityIntent =
                PendingIntent.getActivity(applicationContext, -1,
                Intent(applicationContext, MainActivity::class.java).apply {
                    // SINGLE_TOP reuses a MainActivity already at the top of the stack instead of
                    // stacking a new one. NEW_TASK is needed because the intent starts from
                    // outside an activity.
                    addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                }, PendingIntent.FLAG_IMMUTABLE)

            val notification: Notification =
                NotificationCompat.Builder(
                    this,
                    getString(R.string.connection_channel_id),
                )
                    .setContentTitle(if (deviceName.isNotEmpty()) "$deviceName is connected" else "Connected")
                    .setContentText("")
                    .setSmallIcon(R.drawable.baseline_mouse_24)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setShowWhen(false)
                    .setContentIntent(pendingActivityIntent)
                    .addAction(disconnectAction)
                    .setAutoCancel(false)
                    .build()

            // Calling startForeground again with the same id updates the notification posted in
            // onCreate in place.
            ServiceCompat.startForeground(
                this,
                resources.getInteger(R.integer.connection_channel_notification),
                notification,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE else 0,
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // If the system kills the service, it is not recreated until something starts it again.
        return START_NOT_STICKY
    }
}
