// Stand-in for the Expo app's activity (the host's): an Activity that is a LifecycleOwner.
package expo.modules.kotlin

import android.app.Activity
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner

open class AppActivity : Activity(), LifecycleOwner {
  private var state = Lifecycle.State.INITIALIZED
  private val observers = mutableListOf<LifecycleObserver>()

  override val lifecycle: Lifecycle = object : Lifecycle() {
    override val currentState get() = state
    // Unlike LifecycleRegistry, a new observer gets no catch-up events, and only ON_DESTROY is
    // ever sent.
    override fun addObserver(observer: LifecycleObserver) { observers += observer }
    override fun removeObserver(observer: LifecycleObserver) { observers -= observer }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    state = Lifecycle.State.CREATED
  }

  override fun onResume() {
    super.onResume()
    state = Lifecycle.State.RESUMED
  }

  override fun onDestroy() {
    state = Lifecycle.State.DESTROYED
    observers.toList().forEach { (it as? LifecycleEventObserver)?.onStateChanged(this, Lifecycle.Event.ON_DESTROY) }
    super.onDestroy()
  }
}
