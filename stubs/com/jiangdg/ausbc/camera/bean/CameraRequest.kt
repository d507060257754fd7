// Stand-in for the UVC camera library, which no registry reached here serves: the camera request.
package com.jiangdg.ausbc.camera.bean

class CameraRequest private constructor() {
  class Builder {
    fun setFrontCamera(front: Boolean) = this
    fun create() = CameraRequest()
  }
}
