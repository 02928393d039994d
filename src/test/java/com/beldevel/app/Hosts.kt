// Plays the hosts' part, and only that. React Native's JNI bridge and native libraries cannot load
// on the JVM, so maps, promises and the JS event emitter are recorded here instead; FCM's server is
// out of reach, so its messages are handed to the service here.
package com.beldevel.app

import android.content.Context
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.soloader.ExternalSoMapping
import com.facebook.soloader.SoLoader
import com.google.firebase.messaging.RemoteMessage
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** `Arguments.createMap()` builds a native map; React Native's own Java map stands in. */
@Implements(Arguments::class)
class ShadowArguments {
  companion object {
    @JvmStatic @Implementation fun createMap(): WritableMap = JavaOnlyMap()
  }
}

/** Robolectric has no native library folder for SoLoader to scan. */
@Implements(SoLoader::class)
class ShadowSoLoader {
  companion object {
    @JvmStatic @Implementation fun init(context: Context, mapping: ExternalSoMapping) =
      SoLoader.setInTestMode()
  }
}

/**
 * The bridge's context, whose JS event emitter records each event. (BridgeReactContext has an
 * interface of the same name, hence the qualified one.)
 */
class TestReactContext(base: Context) : BridgeReactContext(base) {
  val events = mutableListOf<Pair<String, Any?>>()
  private val emitter = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
    override fun emit(eventName: String, data: Any?) {
      events.add(eventName to data)
    }
  }

  override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T = jsInterface.cast(emitter)
}

data class Rejection(val code: String?, val message: String?)

/** Records what reaches JS: each resolved value, or a [Rejection]. */
class RecordingPromise : Promise {
  val settled = mutableListOf<Any?>()
  override fun resolve(value: Any?) { settled.add(value) }
  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) {
    settled.add(Rejection(code, message ?: throwable?.message))
  }
  override fun reject(code: String, message: String?) = reject(code, message, null, null)
  override fun reject(code: String, throwable: Throwable?) = reject(code, null, throwable, null)
  override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message, throwable, null)
  override fun reject(throwable: Throwable) = reject(null, null, throwable, null)
  override fun reject(throwable: Throwable, userInfo: WritableMap) = reject(null, null, throwable, userInfo)
  override fun reject(code: String, userInfo: WritableMap) = reject(code, null, null, userInfo)
  override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = reject(code, null, throwable, userInfo)
  override fun reject(code: String, message: String?, userInfo: WritableMap) = reject(code, message, null, userInfo)
  @Deprecated("Deprecated in React Native")
  override fun reject(message: String) = reject(null, message, null, null)
}

/** The packages that [MainApplication] hands React Native (`getPackages` is protected). */
fun appPackages(): List<ReactPackage> {
  val host = (RuntimeEnvironment.getApplication() as ReactApplication).reactNativeHost
  val getPackages = ReactNativeHost::class.java.getDeclaredMethod("getPackages")
  getPackages.isAccessible = true
  @Suppress("UNCHECKED_CAST")
  return getPackages.invoke(host) as List<ReactPackage>
}

/** The app's native modules by name, created as React Native creates them. */
fun appModules(context: TestReactContext): Map<String, NativeModule> =
  appPackages().filterIsInstance<AppPackage>().single()
    .createNativeModules(context).associateBy { it.name }

/** Delivers an FCM data message whose `body` holds the envelope, as FCM does. */
fun deliver(service: RideNotificationService, body: String?) = service.onMessageReceived(
  RemoteMessage.Builder("driver@fcm.googleapis.com")
    .setData(if (body == null) emptyMap() else mapOf("body" to body))
    .build(),
)
