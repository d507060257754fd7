// Stand-in for Expo's module framework, the host that loads this module: the app context it hands
// to views, with the activity and React context it sets and the sink for view events.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(var currentActivity: Activity?, var reactContext: Context?) {
  /**
   * Only this stub has this sink; Expo sends view events to JavaScript.
   */
  var onEvent: (name: String, payload: Map<String, Any?>) -> Unit = { _, _ -> }
}
