/*
 * Hosts a USB camera preview inside an Expo view and manages the permission, open and capture
 * steps around it. Init asks for USB permission for each attached device that lacks it and
 * registers a receiver for the answer. It then builds a CameraClient over a
 * LifecycleContextWrapper and posts a first startPreview. A grant broadcast calls startPreview
 * again. onDestroy tears down the receiver and then the camera, using the context saved at
 * registration. takePicture copies the on-screen pixels of the texture view rather than a camera
 * frame, and writes them as JPEG on a background thread.
 */
package expo.modules.usbcamera

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Rect
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.PixelCopy
import android.widget.LinearLayout

import androidx.annotation.Keep

import com.jiangdg.ausbc.CameraClient
import com.jiangdg.ausbc.camera.CameraUvcStrategy
import com.jiangdg.ausbc.camera.bean.CameraRequest
import com.jiangdg.ausbc.widget.AspectRatioTextureView

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView

@Keep
class UsbCameraView(
  context: Context,
  appContext: AppContext
) : ExpoView(context, appContext) {
  private val onCameraReady by EventDispatcher()
  private val onCameraError by EventDispatcher()
  private val onCameraState by EventDispatcher()

  private val textureView = AspectRatioTextureView(context)
  /**
   * Stays null if init fails and is reset to null in onDestroy; takePicture rejects at once while
   * it is null.
   */
  private var cameraClient: CameraClient? = null
  private var permissionReceiver: android.content.BroadcastReceiver? = null
  /**
   * Holds the exact context the receiver was registered on, so onDestroy unregisters from the same
   * one.
   */
  private var registeredContext: Context? = null

  init {
    addView(textureView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))

    // Any Throwable from setup is logged and written to init_crash.txt instead of propagating, so
    // a failed init leaves a visible view with a null cameraClient.
    try {
      val cameraRequest = CameraRequest.Builder()
        .setFrontCamera(false)
        .create()

    // Prefers the current activity and falls back to the view's own context; only a LifecycleOwner
    // is accepted below.
    val lifecycleOwner = appContext.currentActivity ?: context
    if (lifecycleOwner is androidx.lifecycle.LifecycleOwner) {
      // Manual check for USB devices to ensure permissions if needed
      try {
          val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
          val deviceList = usbManager.deviceList
          
          Log.e("UsbCameraView", "Found ${deviceList.size} USB devices connected")
          
          deviceList.values.forEach { device ->
              Log.e("UsbCameraView", "Checking device: ${device.deviceName}, class: ${device.deviceClass}, interfaces: ${device.interfaceCount}")
              if (!usbManager.hasPermission(device)) {
                  // The result is delivered to permissionReceiver below
                  val intent = Intent("com.schnappix.USB_PERMISSION").apply {
                      setPackage(context.packageName)
                  }
                  // Every device reuses request code 0 with FLAG_UPDATE_CURRENT, so all requests
                  // share one PendingIntent. FLAG_MUTABLE lets the system add
                  // EXTRA_PERMISSION_GRANTED to the broadcast.
                  val permissionIntent = PendingIntent.getBroadcast(lifecycleOwner, 0, intent, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                  usbManager.requestPermission(device, permissionIntent)
                  Log.e("UsbCameraView", "Requested USB permission manually for ${device.deviceName}")
              } else {
                  Log.e("UsbCameraView", "Already has USB permission for ${device.deviceName}")
              }
          }
      } catch (e: Exception) {
          e.printStackTrace()
          Log.e("UsbCameraView", "Error checking USB devices: ${e.message}", e)
      }

      // Register a receiver for the USB permission result
      permissionReceiver = object : android.content.BroadcastReceiver() {
          override fun onReceive(context: Context, intent: Intent) {
              if ("com.schnappix.USB_PERMISSION" == intent.action) {
                  // Locks on the receiver object itself, so only one grant at a time runs
                  // startPreview through this receiver.
                  synchronized(this) {
                      // A missing extra counts as denied because of the false default.
                      if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                          Log.e("UsbCameraView", "Permission granted from Broadcast!")
                          // The USB device might be completely fresh now, we must try to start the camera
                          startPreview()
                      } else {
                          Log.e("UsbCameraView", "Permission denied from Broadcast!")
                      }
                  }
              }
          }
      }
      val filter = IntentFilter("com.schnappix.USB_PERMISSION")
      registeredContext = lifecycleOwner
      
      // On Android 13+ the not-exported flag keeps other apps from delivering this action. The
      // PendingIntent is already limited to this package by setPackage.
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
          lifecycleOwner.registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
      } else {
          lifecycleOwner.registerReceiver(permissionReceiver, filter)
      }

      // Wrap lifecycleOwner so that receivers registered through it, or through its
      // applicationContext, get a not-exported flag on Android 13+
      val wrappedOwner = LifecycleContextWrapper(lifecycleOwner)

      cameraClient = CameraClient.newBuilder(wrappedOwner)
        .setCameraStrategy(CameraUvcStrategy(wrappedOwner))
        .setCameraRequest(cameraRequest)
        .setEnableGLES(false)
        .build()
      // Posting defers the first open until the view's message queue runs. If permission is still
      // pending, this attempt may fail and the grant broadcast retries it.
      post { startPreview() }
    } else {
      throw IllegalStateException("Cannot initialize UsbCameraView because activityContext is not a LifecycleOwner!")
    }
      } catch (e: Throwable) {
          val crashMsg = "CRASH IN INIT: ${e.message}\n${Log.getStackTraceString(e)}"
          Log.e("UsbCameraView", crashMsg, e)
          try {
              appContext.reactContext?.let { ctx ->
                  java.io.File(ctx.filesDir, "init_crash.txt").writeText(crashMsg)
              }
          } catch (_: Exception) {}
      }
  }

  /**
   * Shared by the posted first attempt and by the permission broadcast. onCameraReady fires
   * whenever openCamera returns without throwing.
   */
  private fun startPreview() {
    try {
      cameraClient?.openCamera(textureView)
      onCameraReady(mapOf(
        "status" to "ready"
      ))
    } catch (e: Exception) {
      e.printStackTrace()
      val errStr = "startPreview error: ${e.message}\n${Log.getStackTraceString(e)}"
      // The error event is only dispatched when an activity exists, and it runs on its UI thread.
      appContext.currentActivity?.runOnUiThread {
        Log.e("UsbCameraView", errStr)
        onCameraError(mapOf(
          "error" to (e.message ?: "Unknown error")
        ))
      }
      // Appends to the same file the init handler writes, so init and preview failures accumulate
      // together.
      try {
          appContext.reactContext?.let { ctx ->
              java.io.File(ctx.filesDir, "init_crash.txt").appendText("\n\n--- START PREVIEW CRASH ---\n$errStr")
          }
      } catch (_: Exception) {}
    }
  }

  fun isCameraConnected(): Boolean {
    return cameraClient?.isCameraOpened() ?: false
  }

  /**
   * Receiver and camera each have their own try, so a failed unregister still closes the camera.
   * Nulling the fields makes a second call do nothing.
   */
  fun onDestroy() {
    try {
        permissionReceiver?.let { registeredContext?.unregisterReceiver(it) }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    permissionReceiver = null
    registeredContext = null

    try {
        cameraClient?.closeCamera()
    } catch(e: Exception) {
        e.printStackTrace()
    }
    cameraClient = null
  }

  /**
   * Reopens the camera without sending ready or error events; failures are only printed.
   */
  fun restartPreview() {
    try {
        cameraClient?.openCamera(textureView)
    } catch(e: Exception) {
        e.printStackTrace()
    }
  }

  fun takePicture(savePath: String, promise: Promise) {
    if (cameraClient == null) {
      promise.reject("ERR_CAMERA_NOT_READY", "Camera client is not initialized", null)
      return
    }

    try {
      val activity = appContext.currentActivity
      if (activity != null && activity.window != null) {
        val displayRect = Rect()
        // Gives the visible part in window coordinates. A view that is fully off screen or hidden
        // yields an empty rect and ERR_INVALID_RECT.
        textureView.getGlobalVisibleRect(displayRect)
        if (displayRect.width() > 0 && displayRect.height() > 0) {
          // The bitmap matches the visible rect. For example, 1080x810 needs 1080*810*4 =
          // 3,499,200 bytes.
          val bitmap = Bitmap.createBitmap(displayRect.width(), displayRect.height(), Bitmap.Config.ARGB_8888)
          // Copies what the window shows in that rect, so any views drawn over the preview are
          // captured too.
          PixelCopy.request(activity.window, displayRect, bitmap, { copyResult ->
            if (copyResult == PixelCopy.SUCCESS) {
              // PixelCopy callback runs on main thread, file I/O must be off main thread
              Thread {
                try {
                  val path = if (!savePath.startsWith("file:")) savePath
                    else runCatching { java.net.URI(savePath).path }.getOrNull()?.takeIf { it.isNotEmpty() } ?: savePath.replace("file://", "")
                  java.io.FileOutputStream(java.io.File(path)).use { out ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)
                  }
                  // Resolves with the caller's original savePath, not the converted file path.
                  promise.resolve(savePath)
                } catch (e: Exception) {
                  promise.reject("ERR_SAVE_FAILED", e.message, e)
                }
              }.start()
            } else {
              promise.reject("ERR_PIXELCOPY_FAILED", "PixelCopy failed with result: $copyResult", null)
            }
          }, Handler(Looper.getMainLooper()))
        } else {
          promise.reject("ERR_INVALID_RECT", "TextureView is not visible", null)
        }
      } else {
        promise.reject("ERR_NO_ACTIVITY", "Current activity is null", null)
      }
    } catch (e: Exception) {
      // Only catches exceptions thrown while setting up the copy; failures inside the callback
      // reject from there.
      promise.reject("ERR_CAPTURE_EXCEPTION", e.message ?: "Capture threw an exception", e)
    }
  }
}
