// Stand-in for Expo's module framework: a view's event, delivered to the host under its
// property's name.
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

class EventDispatcher {
  /**
   * Payloads go straight to AppContext.onEvent; Expo sends them to JavaScript instead.
   */
  operator fun getValue(view: ExpoView, property: KProperty<*>): (Map<String, Any?>) -> Unit =
    { payload -> view.appContext.onEvent(property.name, payload) }
}
