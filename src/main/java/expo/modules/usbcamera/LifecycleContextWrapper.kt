package expo.modules.usbcamera

import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

/**
 * Wraps a LifecycleOwner Context and acts as its own applicationContext.
 * Receivers registered through it get a not-exported flag on Android 13+.
 */
class LifecycleContextWrapper(base: Context) : ContextWrapper(base), LifecycleOwner {
  /**
   * Valid only when the wrapped context is a LifecycleOwner; otherwise this cast throws.
   */
  override val lifecycle: Lifecycle
    get() = (baseContext as LifecycleOwner).lifecycle

  // Override applicationContext to return this wrapper so receiver registration goes through it
  override fun getApplicationContext(): Context = this

  /**
   * On Android 13+ this adds the not-exported flag. Older versions lack the flag, so registration
   * passes through unchanged.
   */
  override fun registerReceiver(receiver: BroadcastReceiver?, filter: IntentFilter?): Intent? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      super.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
      super.registerReceiver(receiver, filter)
    }
  }

  /**
   * Applies the same rule to the permission and handler overload. Overloads that take explicit
   * flags are not overridden.
   */
  override fun registerReceiver(
    receiver: BroadcastReceiver?,
    filter: IntentFilter?,
    broadcastPermission: String?,
    scheduler: Handler?
  ): Intent? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      super.registerReceiver(receiver, filter, broadcastPermission, scheduler, Context.RECEIVER_NOT_EXPORTED)
    } else {
      super.registerReceiver(receiver, filter, broadcastPermission, scheduler)
    }
  }
}
