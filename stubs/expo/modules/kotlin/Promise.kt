// Stand-in for Expo's module framework: the promise the host hands to an async function.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?, cause: Throwable?)
}
