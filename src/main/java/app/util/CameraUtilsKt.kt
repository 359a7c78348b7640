/*
 * Filters WebRTC camera device names down to cameras whose camera2 characteristics report support
 * for the PRIVATE output format and whose sensor is not monochrome or near-infrared. For a Camera1
 * enumerator, each name is matched to a legacy camera index by rebuilding its description string,
 * and that index is used as the camera2 id. If filtering throws anywhere, the full unfiltered name
 * list is returned. The file also converts a WebRTC capture format into a FrameQuality.
 */
package app.util

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.Camera
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import com.privator.core_av.capturer.video.provider.FrameQuality
import org.webrtc.Camera1Enumerator
import org.webrtc.CameraEnumerationAndroid
import org.webrtc.CameraEnumerator

/**
 * Returns -1 when no legacy camera produces a description equal to the given name.
 */
private fun findCameraIndex(cameraId: String) = (0 until Camera.getNumberOfCameras())
    .firstOrNull { cameraId == describeCamera(it) }?: -1

private fun getCameraInfo(index: Int) = Camera.CameraInfo().also {
    Camera.getCameraInfo(index, it)
}

private fun describeCamera(index: Int) = getCameraInfo(index)?.let {
    "Camera $index, Facing ${if (it.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) "front" else "back"}" +
            ", Orientation ${it.orientation}"
}

/**
 * WebRTC framerate ranges are stored as frames per second times 1000, so a max of 30000 becomes
 * 30.
 */
fun CameraEnumerationAndroid.CaptureFormat.toFrameQuality() =
    FrameQuality(width, height, framerate.max / 1000)

private fun isCameraSupported(context: Context, cameraId: String): Boolean {
    // Below Android M every camera counts as supported, and no characteristics are read.
    return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) true
    else {
        val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val characteristics = cameraManager.getCameraCharacteristics(cameraId)

        val streamConfigMap = characteristics[CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP]
        val jpegSizes  = streamConfigMap?.isOutputSupportedFor(ImageFormat.PRIVATE) ?: false

        val rawSensorCameraUsageUnsupported = characteristics[CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT].let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                it == CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_MONO ||
                        it == CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_NIR
            else false
        }

        jpegSizes && !rawSensorCameraUsageUnsupported
    }
}

fun CameraEnumerator.filterSupportedDeviceNames(context: Context): Array<String> {
    return runCatching {
        if (this is Camera1Enumerator) deviceNames.filter {
            isCameraSupported(context, findCameraIndex(it).toString())
        }
        else deviceNames.filter {
            isCameraSupported(context, it)
        }
    }.getOrNull()
        ?.toTypedArray() ?: deviceNames
}
