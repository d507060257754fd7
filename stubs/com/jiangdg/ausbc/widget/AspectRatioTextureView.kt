// Stand-in for the UVC camera library: the TextureView the preview is drawn in.
package com.jiangdg.ausbc.widget

import android.content.Context
import android.view.TextureView

class AspectRatioTextureView(context: Context) : TextureView(context)
