/*
 * Exposes device location to React Native JavaScript in three ways: a cached last fix, one fresh
 * fix bounded by a timeout, and ongoing watches that push events. Fresh fixes and watches first
 * collect the enabled GPS and network providers on the calling thread. They then register one
 * LocationListener on every such provider from inside a main-looper post. Watch listeners sit in a
 * map keyed by the JavaScript watch id. That map is only touched inside posts to the same handler,
 * so start, stop and teardown run one at a time in the order they were posted.
 */
package com.beldevel.app

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * Direct Android LocationManager access.
 *
 * Here we call `LocationManager.requestLocationUpdates()` ourselves on a MAIN-LOOPER
 * handler.
 *
 * All errors are surfaced via promise rejection with typed codes:
 *   E_PERMISSION             — location permission missing
 *   E_SERVICES_DISABLED      — no GPS or network provider is enabled
 *   E_TIMEOUT                — no fix within N ms
 *   E_REQUEST                — unexpected platform error
 */
class NativeLocationModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "NativeLocationModule"

  /**
   * Posting work here keeps listener registration, callbacks and every use of watchers on the main
   * thread, so none of that state needs locking.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * One listener per watch id; stopWatch and invalidate look listeners up here to unregister them
   * from every provider at once.
   */
  private val watchers = mutableMapOf<Int, LocationListener>()

  private val manager: LocationManager
    get() = reactApplicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

  private fun enabledProviders(): List<String> {
    val out = mutableListOf<String>()
    for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
      // A provider whose enabled check throws counts as disabled; the passive provider is not
      // checked here at all.
      val enabled = runCatching { manager.isProviderEnabled(p) }.getOrDefault(false)
      if (enabled) out.add(p)
    }
    return out
  }

  /**
   * Builds { coords: {...}, timestamp, provider }, with bearing sent as heading and the fix time
   * in epoch milliseconds sent as a double.
   */
  private fun Location.toMap(): WritableMap {
    val coords = Arguments.createMap().apply {
      putDouble("latitude", latitude)
      putDouble("longitude", longitude)
      putDouble("accuracy", accuracy.toDouble())
      putDouble("altitude", altitude)
      putDouble("speed", speed.toDouble())
      putDouble("heading", bearing.toDouble())
    }
    return Arguments.createMap().apply {
      putMap("coords", coords)
      putDouble("timestamp", time.toDouble())
      putString("provider", provider ?: "")
    }
  }

  @ReactMethod
  fun getLastKnownPosition(promise: Promise) {
    try {
      val providers = listOf(
        LocationManager.GPS_PROVIDER,
        LocationManager.NETWORK_PROVIDER,
        LocationManager.PASSIVE_PROVIDER
      )
      // Picks the freshest cached fix by time across all three providers; a provider that throws
      // is skipped, and if none has a fix the promise resolves with null. Only when every provider
      // refuses for lack of permission does the promise reject.
      val fixes = providers.map { p -> runCatching { manager.getLastKnownLocation(p) } }
      // For example, if GPS and network throw SecurityException but passive returns null, not
      // every provider failed, so the promise resolves with null; rethrowing lands in the catch
      // below.
      if (fixes.all { it.exceptionOrNull() is SecurityException }) throw fixes[0].exceptionOrNull()!!
      val best = fixes
        .mapNotNull { it.getOrNull() }
        .maxByOrNull { it.time }
      promise.resolve(best?.toMap())
    } catch (se: SecurityException) {
      promise.reject("E_PERMISSION", se)
    }
  }

  /**
   * timeoutMs arrives as a JavaScript number and is truncated, so 1500.7 waits 1500 ms.
   */
  @ReactMethod
  fun getCurrentPosition(timeoutMs: Double, promise: Promise) {
    val providers = enabledProviders()
    if (providers.isEmpty()) {
      promise.reject("E_SERVICES_DISABLED", "Location services are off")
      return
    }

    mainHandler.post {
      // Whichever runs first, a fix or the timeout, flips this so the promise settles exactly
      // once; both run on the main looper.
      var resolved = false
      // Declared lateinit because timeoutRunnable captures it before the listener object exists.
      lateinit var listener: LocationListener

      val timeoutRunnable = Runnable {
        if (resolved) return@Runnable
        resolved = true
        runCatching { manager.removeUpdates(listener) }
        promise.reject("E_TIMEOUT", "No location within ${timeoutMs.toLong()} ms")
      }

      listener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
          if (resolved) return
          resolved = true
          mainHandler.removeCallbacks(timeoutRunnable)
          // The same listener object was registered on each provider, so one removal detaches it
          // from all of them.
          runCatching { manager.removeUpdates(this) }
          promise.resolve(location.toMap())
        }
        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: android.os.Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
      }

      try {
        for (p in providers) {
          manager.requestLocationUpdates(p, 0L, 0f, listener, Looper.getMainLooper())
        }
        // The timeout is armed only after every registration succeeds. Fixes are delivered on this
        // same looper, so none can arrive before this block ends.
        mainHandler.postDelayed(timeoutRunnable, timeoutMs.toLong())
      } catch (e: Exception) {
        // Marked resolved so any callback already queued on the looper ignores the failed request.
        resolved = true
        runCatching { manager.removeUpdates(listener) }
        promise.reject(if (e is SecurityException) "E_PERMISSION" else "E_REQUEST", e)
      }
    }
  }

  /**
   * Resolves once the listener is registered. Later fixes arrive as NativeLocation.update events.
   * intervalMs and distanceM are passed as the minimum time and distance between updates.
   */
  @ReactMethod
  fun startWatch(watchId: Double, intervalMs: Double, distanceM: Double, promise: Promise) {
    val id = watchId.toInt()
    val providers = enabledProviders()
    if (providers.isEmpty()) {
      promise.reject("E_SERVICES_DISABLED", "Location services are off")
      return
    }

    mainHandler.post {
      val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
          val payload = location.toMap()
          // Tags each event with its watch id so JavaScript can route updates when several watches
          // run.
          payload.putInt("watchId", id)
          reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("NativeLocation.update", payload)
        }
        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: android.os.Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
      }
      try {
        for (p in providers) {
          manager.requestLocationUpdates(
            p,
            intervalMs.toLong(),
            distanceM.toFloat(),
            listener,
            Looper.getMainLooper(),
          )
        }
        // Stored only after every provider accepted the listener; the failure path below
        // unregisters it without storing it.
        watchers[id] = listener
        promise.resolve(null)
      } catch (e: Exception) {
        runCatching { manager.removeUpdates(listener) }
        promise.reject(if (e is SecurityException) "E_PERMISSION" else "E_REQUEST", e)
      }
    }
  }

  @ReactMethod
  fun stopWatch(watchId: Double) {
    mainHandler.post {
      val id = watchId.toInt()
      // An unknown or already stopped id is ignored; because this is posted, it runs after any
      // startWatch posted earlier for the same id.
      val listener = watchers.remove(id) ?: return@post
      runCatching { manager.removeUpdates(listener) }
    }
  }

  /**
   * Runs when the bridge tears down, removing every watch listener so none keeps delivering
   * updates. The removal is posted after any start or stop already posted, as invalidate may run
   * off the main thread.
   */
  override fun invalidate() {
    mainHandler.post {
      for (listener in watchers.values) {
        runCatching { manager.removeUpdates(listener) }
      }
      watchers.clear()
    }
    super.invalidate()
  }

  /**
   * No-op; React Native's NativeEventEmitter calls these on native modules that emit events.
   */
  @ReactMethod
  fun addListener(@Suppress("UNUSED_PARAMETER") eventName: String) {}

  @ReactMethod
  fun removeListeners(@Suppress("UNUSED_PARAMETER") count: Double) {}
}
