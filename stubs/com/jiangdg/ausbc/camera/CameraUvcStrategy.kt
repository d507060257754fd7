// Stand-in for the UVC camera library and the camera device behind it: opens the first attached
// USB video device through Android's UsbManager and closes it when that device is detached.
package com.jiangdg.ausbc.camera

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager

/**
 * Opens the first attached USB device whose class is miscellaneous or video, or that has a video
 * interface, and drops that connection when a detach broadcast names the same device.
 */
class CameraUvcStrategy(private val ctx: Context) {
  private val usbManager = ctx.getSystemService(Context.USB_SERVICE) as UsbManager
  private var device: UsbDevice? = null
  private var connection: UsbDeviceConnection? = null
  private var receiver: BroadcastReceiver? = null

  val isOpened get() = connection != null

  fun open() {
    if (receiver == null) {
      receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
          val detached = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
          if (detached?.deviceName == device?.deviceName) closeDevice()
        }
      }
      ctx.applicationContext.registerReceiver(receiver, IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED))
    }
    val camera = usbManager.deviceList.values.firstOrNull(::isVideo) ?: return
    if (!usbManager.hasPermission(camera)) throw SecurityException("User has not given permission to device ${camera.deviceName}")
    closeDevice()
    connection = usbManager.openDevice(camera)
    device = camera
  }

  fun close() {
    closeDevice()
    receiver?.let { ctx.applicationContext.unregisterReceiver(it) }
    receiver = null
  }

  private fun closeDevice() {
    connection?.close()
    connection = null
    device = null
  }

  private fun isVideo(d: UsbDevice) = d.deviceClass == UsbConstants.USB_CLASS_MISC || d.deviceClass == UsbConstants.USB_CLASS_VIDEO ||
    (0 until d.interfaceCount).any { d.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_VIDEO }
}
