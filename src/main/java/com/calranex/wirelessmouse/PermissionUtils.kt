/*
 * Gathers runtime permission checks behind one shared PermissionChecks instance. Each Bluetooth or
 * notification check returns true outright on Android versions older than the one that introduced
 * that permission, and otherwise asks ContextCompat. The camera check has no version gate.
 * requestPermission asks the activity for one permission and prints any exception.
 */
package com.calranex.wirelessmouse

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object PermissionUtils {
    val instance = PermissionChecks()

    class PermissionChecks {

        fun hasAdvertisePermission(context: Context): Boolean {
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                    || checkPermission(context, Manifest.permission.BLUETOOTH_ADVERTISE)
        }

        fun hasConnectPermission(context: Context): Boolean {
            // BLUETOOTH_CONNECT arrived in S, so on R and below this is always true. R is the
            // level just before S, so this matches the "< S" form the other checks use.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) return true
            return checkPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
        }

        fun hasScanPermission(context: Context): Boolean {
            return (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
                    || checkPermission(context, Manifest.permission.BLUETOOTH_SCAN)
        }

        fun hasCameraPermission(context: Context): Boolean {
            return checkPermission(context, Manifest.permission.CAMERA)
        }

        fun hasPostNotificationPermission(context: Context): Boolean {
            return (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                    || checkPermission(context, Manifest.permission.POST_NOTIFICATIONS)
        }

        fun checkPermission(context: Context, permissionType:String):Boolean{
          return ContextCompat.checkSelfPermission(
              context, permissionType) == PackageManager.PERMISSION_GRANTED
        }

        // The result comes back through the activity's permission callback with requestCode, not
        // from this call.
        fun requestPermission(activity:Activity, permission:String, requestCode:Int){
            try {
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(permission),
                    requestCode
                )
            }catch (e:Exception){
                e.printStackTrace()
            }
        }
    }
}
