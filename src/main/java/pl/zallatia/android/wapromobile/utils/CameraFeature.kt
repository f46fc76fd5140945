/*
 * Reports whether the device declares any camera: front, back or external.
 */
package pl.zallatia.android.wapromobile.utils

import android.content.Context
import android.content.pm.PackageManager

object CameraFeature {
    @JvmStatic
    fun isCamera(context: Context): Boolean = context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
}
