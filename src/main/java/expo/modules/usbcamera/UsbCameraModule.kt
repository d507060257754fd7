/*
 * Each host call arrives with the view first and goes to its same-named method: the view settles
 * takePicture's promise itself, the other two answer with the method's return value, and view
 * destruction runs its onDestroy.
 */
package expo.modules.usbcamera

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module

/**
 * The module's start: declares UsbCameraView to the host with its events and functions.
 */
class UsbCameraModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("UsbCamera")

    View(UsbCameraView::class) {
      Events("onCameraReady", "onCameraError", "onCameraState")

      AsyncFunction("takePicture") { view: UsbCameraView, savePath: String, promise: Promise ->
        view.takePicture(savePath, promise)
      }

      AsyncFunction("isCameraConnected") { view: UsbCameraView ->
        view.isCameraConnected()
      }

      AsyncFunction("restartPreview") { view: UsbCameraView ->
        view.restartPreview()
      }

      OnViewDestroys { view: UsbCameraView ->
        view.onDestroy()
      }
    }
  }
}
