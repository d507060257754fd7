/*
 * Every step that broadcasts or creates a view ends by idling the main looper, so receivers and
 * any work the view posted have run before the caller checks. Events collect in order in events,
 * and the module's functions run through the definition's call and destroy.
 */
package expo.modules.usbcamera

import android.app.Activity
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Does the host's part for the example and the tests: Android's USB side and the Expo app's. */
class UsbHost(val activity: Activity) {
  val events = mutableListOf<Pair<String, Map<String, Any?>>>()
  val appContext = AppContext(activity, activity.application).apply { onEvent = { name, payload -> events += name to payload } }
  val definition = UsbCameraModule().definition().view!!
  val usb = activity.getSystemService(UsbManager::class.java)!!
  lateinit var view: View
  /**
   * The view's first child, which the tests treat as the preview surface.
   */
  val textureView get() = (view as ViewGroup).getChildAt(0)

  fun plug(serial: Int, permitted: Boolean): UsbDevice {
    val cfg = UsbConfiguration(1, "uvc", 0x80, 250)
    cfg.setInterfaces(arrayOf(UsbInterface(0, 0, "video", UsbConstants.USB_CLASS_VIDEO, 1, 0)))
    // Device class MISC and the video interface each make the camera strategy take the device as a
    // camera, and the serial keeps device names distinct.
    val device = UsbDevice.Builder("/dev/bus/usb/001/00$serial", 0x1234, 0x5678, UsbConstants.USB_CLASS_MISC, 2, 1, "Maker", "UVC camera", "1.0",
      arrayOf(cfg), "SN$serial", false, false, false, false, true).build(object : IUsbSerialReader.Stub() {
      override fun getSerial(packageName: String?) = "SN$serial"
    })
    // Re-adding a known device, as answerPermission does, only updates its permission.
    shadowOf(usb).addOrUpdateUsbDevice(device, permitted)
    return device
  }

  fun unplug(device: UsbDevice) {
    shadowOf(usb).removeUsbDevice(device)
    // The broadcast carries the device so the strategy's receiver can match it by name.
    activity.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
    idle()
  }

  fun createView(attach: Boolean = true) {
    view = definition.createView(activity, appContext)
    // Left unattached, the view has an empty visible rect, which the rejection test relies on.
    if (attach) activity.setContentView(view)
    idle()
  }

  /** The action of the permission receiver the view registered. */
  fun permissionAction() = shadowOf(activity.application).registeredReceivers
    .map { it.intentFilter.getAction(0) }.firstOrNull { it.endsWith("USB_PERMISSION") }

  /** Answers each camera's permission request as the user would. */
  fun answerPermission(granted: Boolean) {
    val action = permissionAction()
    // Every listed device gets its own answer, broadcast to the one receiver found.
    usb.deviceList.values.forEach { device ->
      if (granted) shadowOf(usb).addOrUpdateUsbDevice(device, true)
      activity.sendBroadcast(Intent(action).setPackage(activity.packageName)
        .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
    }
    idle()
  }

  fun call(name: String, vararg args: Any?) = definition.call(view, name, *args)

  /** Calls takePicture and waits for its answer: "resolve" with the value, or the code and message. */
  fun takePicture(path: String): List<Any?> {
    var answer = listOf<Any?>()
    val done = CountDownLatch(1)
    call("takePicture", path, object : Promise {
      override fun resolve(value: Any?) { answer = listOf("resolve", value); done.countDown() }
      override fun reject(code: String, message: String?, cause: Throwable?) { answer = listOf(code, message); done.countDown() }
    })
    // The promise may be settled by work posted to the main looper, so that work runs before the
    // wait; after ten seconds the wait gives up and the empty list is returned.
    idle()
    done.await(10, TimeUnit.SECONDS)
    return answer
  }

  fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
