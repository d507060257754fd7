/*
 * Checks the camera view under Robolectric, with UsbHost playing the USB service and the Expo host
 * around a fresh AppActivity for each test. Each test plugs a camera, creates the view and then
 * reads the results: recorded events, isCameraConnected, the answer of takePicture, the crash file
 * in filesDir and the receivers left registered.
 */
package expo.modules.usbcamera

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.graphics.Rect
import expo.modules.kotlin.AppActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UsbCameraViewTest {
  private val controller = Robolectric.buildActivity(AppActivity::class.java).setup()
  private val host = UsbHost(controller.get())
  private val files = host.activity.filesDir

  private fun start(permitted: Boolean = true) = host.plug(1, permitted).also { host.createView() }
  private fun connected() = host.call("isCameraConnected")
  private fun receivers() = shadowOf(host.activity.application).registeredReceivers

  @Test
  fun permittedCameraOpensAndSendsReady() {
    start()
    assertEquals(listOf("onCameraReady" to mapOf("status" to "ready")), host.events)
    assertEquals(true, connected())
  }

  @Test
  fun permissionIsAskedForAndItsAnswerStartsPreviewOrNot() {
    start(permitted = false)
    val asked = Intent(host.permissionAction()).setPackage(host.activity.packageName)
    // With FLAG_NO_CREATE, getBroadcast returns null unless a matching PendingIntent exists, so a
    // non-null result proves the view asked for permission with this action and package.
    assertNotNull(PendingIntent.getBroadcast(host.activity, 0, asked, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE))
    // A denial must leave the camera closed, and the later grant must open it.
    host.answerPermission(granted = false)
    assertEquals(false, connected())
    host.answerPermission(granted = true)
    assertEquals("onCameraReady", host.events.last().first)
    assertEquals(true, connected())
  }

  @Test
  fun failedOpenSendsErrorAndAppendsTrace() {
    // Seeded so the test shows the view appends to the crash file instead of overwriting it.
    File(files, "init_crash.txt").writeText("before")
    // Without permission, the camera strategy throws SecurityException on open, and the view must
    // both report and log it.
    start(permitted = false)
    assertEquals(listOf("onCameraError"), host.events.map { it.first })
    assertTrue(host.events[0].second["error"].toString().contains("permission"))
    val text = File(files, "init_crash.txt").readText()
    assertTrue(text.startsWith("before\n\n--- START PREVIEW CRASH ---\nstartPreview error: ") && "SecurityException" in text)
  }

  @Test
  fun setupFailureWritesCrashAndLeavesNoClient() {
    // A plain Activity has no lifecycle for the camera client to observe, so setup is expected to
    // fail, and its crash file lands in the same files directory.
    val plain = UsbHost(Robolectric.buildActivity(Activity::class.java).setup().get())
    plain.plug(1, permitted = true)
    plain.createView()
    assertTrue(File(files, "init_crash.txt").readText().startsWith("CRASH IN INIT: "))
    // Setup failed, so no client exists and takePicture rejects; take(1) keeps only the code.
    assertEquals(listOf("ERR_CAMERA_NOT_READY"), plain.takePicture("/tmp/x.jpg").take(1))
  }

  @Test
  fun takePictureSavesJpegOfVisibleAreaAtPathOrUri() {
    start()
    val rect = Rect().also { host.textureView.getGlobalVisibleRect(it) }
    for (path in listOf("$files/a.jpg", "file://$files/b.jpg", "$files/c d#1.jpg", "file://$files/e f.jpg")) {
      assertEquals(listOf("resolve", path), host.takePicture(path))
      val file = File(path.removePrefix("file://"))
      // FF D8 is the JPEG start-of-image marker.
      assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), file.readBytes().take(2))
      val bitmap = BitmapFactory.decodeFile(file.path)
      assertEquals(rect.width() to rect.height(), bitmap.width to bitmap.height)
    }
  }

  @Test
  fun takePictureRejections() {
    start()
    assertEquals("ERR_SAVE_FAILED", host.takePicture("/no/such/folder/x.jpg")[0])
    host.appContext.currentActivity = null
    assertEquals("ERR_NO_ACTIVITY", host.takePicture("/tmp/x.jpg")[0])
    val hidden = UsbHost(host.activity)
    // This second view is never attached, so its visible rect is empty.
    hidden.createView(attach = false)
    assertEquals("ERR_INVALID_RECT", hidden.takePicture("/tmp/x.jpg")[0])
  }

  @Test
  fun unpluggedCameraIsDisconnectedAndRestartPreviewReopensIt() {
    host.unplug(start())
    assertEquals(false, connected())
    host.plug(1, permitted = true)
    host.call("restartPreview")
    assertEquals(true, connected())
  }

  @Test
  fun destroyUnregistersAndClosesOnce() {
    start()
    // Android throws when a receiver is unregistered twice, so the second destroy must not repeat
    // it.
    repeat(2) {
      host.definition.destroy(host.view)
      assertTrue(receivers().isEmpty())
      assertEquals(false, connected())
    }
  }

  @Test
  fun wrapperMakesReceiversNotExportedAndSharesActivityLifecycle() {
    // The wrapper must register receivers as not exported even when no flags are passed, including
    // through its applicationContext, and must expose the activity's own lifecycle.
    val wrapper = LifecycleContextWrapper(host.activity)
    val receiver = object : BroadcastReceiver() { override fun onReceive(c: Context, i: Intent) {} }
    wrapper.registerReceiver(receiver, IntentFilter("a"))
    wrapper.applicationContext.registerReceiver(receiver, IntentFilter("b"), null, null)
    assertEquals(listOf(Context.RECEIVER_NOT_EXPORTED, Context.RECEIVER_NOT_EXPORTED), receivers().map { it.flags })
    assertSame(controller.get().lifecycle, wrapper.lifecycle)
  }

  @Test
  fun cameraClosesWhenActivityIsDestroyed() {
    start()
    // The camera must close through the activity's lifecycle alone, with no call to the view's
    // destroy.
    controller.pause().stop().destroy()
    assertEquals(false, connected())
  }
}
