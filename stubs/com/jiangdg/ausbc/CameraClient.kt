// Stand-in for the UVC camera library: the client that ties a camera to its context's lifecycle.
package com.jiangdg.ausbc

import android.content.Context
import android.view.TextureView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.jiangdg.ausbc.camera.CameraUvcStrategy
import com.jiangdg.ausbc.camera.bean.CameraRequest

class CameraClient private constructor(ctx: Context, private val strategy: CameraUvcStrategy) {
  init {
    (ctx as LifecycleOwner).lifecycle.addObserver(LifecycleEventObserver { _, event ->
      if (event == Lifecycle.Event.ON_DESTROY) closeCamera()
    })
  }

  /**
   * The view is ignored in this stub; the library's client draws the preview into it.
   */
  fun openCamera(view: TextureView) = strategy.open()

  fun isCameraOpened() = strategy.isOpened

  fun closeCamera() = strategy.close()

  class Builder(private val ctx: Context) {
    private lateinit var strategy: CameraUvcStrategy
    fun setCameraStrategy(strategy: CameraUvcStrategy) = apply { this.strategy = strategy }
    fun setCameraRequest(request: CameraRequest) = this
    fun setEnableGLES(enable: Boolean) = this
    fun build() = CameraClient(ctx, strategy)
  }

  companion object {
    fun newBuilder(ctx: Context) = Builder(ctx)
  }
}
