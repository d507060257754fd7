/*
 * Drives the module once as a command-line demo under Robolectric, with system properties setting
 * the camera count, the permission answer and the picture path. Cameras are plugged without
 * permission so the view must ask, and then each host function runs in order before the view is
 * destroyed.
 */
package expo.modules.usbcamera

import android.graphics.BitmapFactory
import expo.modules.kotlin.AppActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The README's start command: does the host's part and prints what the view sends and answers. */
@RunWith(RobolectricTestRunner::class)
class UsbCameraExample {
  @Test
  fun run() {
    val host = UsbHost(Robolectric.buildActivity(AppActivity::class.java).setup().get())
    // Replaces UsbHost's recording sink, so events are printed and host.events stays empty.
    host.appContext.onEvent = { name, payload -> println("$name $payload") }
    repeat(System.getProperty("cameras", "1").toInt()) { host.plug(it + 1, permitted = false) }
    host.createView()
    host.answerPermission(System.getProperty("grant", "true").toBoolean())
    println("isCameraConnected ${host.call("isCameraConnected")}")
    val path = System.getProperty("picture", "/tmp/shot.jpg")
    val answer = host.takePicture(path)
    println("takePicture $answer")
    if (answer[0] == "resolve") {
      val file = File(path.removePrefix("file://"))
      val bitmap = BitmapFactory.decodeFile(file.path)
      println("saved ${file.length()} bytes, ${bitmap.width}x${bitmap.height} pixels")
    }
    host.call("restartPreview")
    println("restartPreview done")
    host.definition.destroy(host.view)
    println("view destroyed")
  }
}
