/*
 * Reports whether the device has any camera, through the package manager, and whether the camera
 * permission has been granted.
 */
package com.calranex.wirelessmouse

import android.content.Context
import android.content.pm.PackageManager

class CameraChecker(cxt: Context) {

    private var context: Context = cxt

    fun hasCameraFeature(): Boolean {
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
    }

    fun hasCameraPermission(): Boolean {
        return PermissionUtils.instance.hasCameraPermission(context)
    }
}
