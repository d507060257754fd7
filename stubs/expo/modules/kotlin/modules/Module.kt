// Stand-in for Expo's module framework: a Module, its definition DSL kept as data that the host
// reads, and the host's part of using a view from it.
package expo.modules.kotlin.modules

import android.content.Context
import android.view.View
import expo.modules.kotlin.AppContext
import kotlin.reflect.KClass

abstract class Module {
  abstract fun definition(): ModuleDefinitionData

  @Suppress("FunctionName")
  protected fun ModuleDefinition(body: ModuleDefinitionData.() -> Unit) = ModuleDefinitionData().apply(body)
}

@Suppress("FunctionName")
class ModuleDefinitionData {
  var name: String? = null
  var view: ViewDefinition<out View>? = null

  fun Name(name: String) { this.name = name }

  fun <T : View> View(viewClass: KClass<T>, body: ViewDefinition<T>.() -> Unit) {
    view = ViewDefinition(viewClass).apply(body)
  }
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ViewDefinition<T : View>(val viewClass: KClass<T>) {
  val events = mutableListOf<String>()
  val functions = mutableMapOf<String, (List<Any?>) -> Any?>()
  private var onDestroys: (T) -> Unit = {}

  fun Events(vararg names: String) { events += names }
  /**
   * Arguments are handed over without conversion, whereas Expo converts each from its JavaScript
   * value.
   */
  fun AsyncFunction(name: String, body: (T) -> Any?) { functions[name] = { a -> body(a[0] as T) } }
  fun <A, B> AsyncFunction(name: String, body: (T, A, B) -> Any?) { functions[name] = { a -> body(a[0] as T, a[1] as A, a[2] as B) } }
  fun OnViewDestroys(body: (T) -> Unit) { onDestroys = body }

  // The host's part.
  fun createView(context: Context, appContext: AppContext): T =
    viewClass.java.getConstructor(Context::class.java, AppContext::class.java).newInstance(context, appContext)

  fun call(view: View, name: String, vararg args: Any?) = functions.getValue(name)(listOf(view, *args))

  /**
   * Runs only when called here; Expo calls OnViewDestroys itself when a view is dropped.
   */
  fun destroy(view: View) = onDestroys(view as T)
}
