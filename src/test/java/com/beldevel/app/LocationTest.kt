/*
 * Checks NativeLocationModule against Robolectric's simulated LocationManager: cached fixes, a
 * one-shot current position and how it fails, and watches that push events to JS. Each test sets
 * provider state through the shadow, calls a module method with a RecordingPromise, then idles or
 * advances the main looper so that listener registration, fixes and timeouts run in a known order.
 * Results are read back as the promise's settled values or as the events the TestReactContext
 * recorded. One test swaps in a LocationManager shadow that throws when network updates are
 * requested.
 */
package com.beldevel.app

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.location.LocationManager.NETWORK_PROVIDER
import android.os.Looper
import com.facebook.react.bridge.ReadableMap
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLocationManager

@RunWith(RobolectricTestRunner::class)
class LocationTest {

  private val app = RuntimeEnvironment.getApplication()
  private val context = TestReactContext(app)
  /**
   * The module is taken from the app's own package, so it is created the way React Native creates
   * it, with this test's recording context.
   */
  private val module = appModules(context).getValue("NativeLocationModule") as NativeLocationModule
  private val device = shadowOf(app.getSystemService(LocationManager::class.java))
  private val looper = shadowOf(Looper.getMainLooper())

  /**
   * Longitude, accuracy, altitude, speed and bearing are the same for every fix, so fixes differ
   * only in provider, latitude and time.
   */
  private fun fix(provider: String, latitude: Double, time: Long) = Location(provider).apply {
    this.latitude = latitude
    longitude = 20.46
    accuracy = 5f
    altitude = 117.0
    speed = 8f
    bearing = 90f
    this.time = time
  }

  private fun only(providers: Set<String>) {
    for (p in listOf(GPS_PROVIDER, NETWORK_PROVIDER)) device.setProviderEnabled(p, p in providers)
  }

  @Test
  fun lastKnownPositionIsTheFreshestFixByTime() {
    device.setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, 44.80, 1_000))
    // The network fix is newer (2000 ms against 1000 ms) and wins even though GPS is set first.
    device.setLastKnownLocation(NETWORK_PROVIDER, fix(NETWORK_PROVIDER, 44.81, 2_000))
    val promise = RecordingPromise()
    module.getLastKnownPosition(promise)

    val position = promise.settled.single() as ReadableMap
    assertEquals("network", position.getString("provider"))
    assertEquals(2_000.0, position.getDouble("timestamp"), 0.0)
    // Bearing comes back under `heading`, and every number comes back as a double (accuracy 5f
    // becomes 5.0).
    assertEquals(
      mapOf(
        "latitude" to 44.81, "longitude" to 20.46, "accuracy" to 5.0,
        "altitude" to 117.0, "speed" to 8.0, "heading" to 90.0,
      ),
      position.getMap("coords")!!.toHashMap(),
    )
  }

  @Test
  fun currentPositionSettlesOnceWithTheFirstFix() {
    only(setOf(GPS_PROVIDER))
    val promise = RecordingPromise()
    module.getCurrentPosition(5_000.0, promise)
    looper.idle()
    // Two fixes arrive, but only the first (44.80) may settle the promise.
    device.simulateLocation(fix(GPS_PROVIDER, 44.80, 1_000))
    device.simulateLocation(fix(GPS_PROVIDER, 44.90, 2_000))
    // Ten seconds runs past the 5000 ms timeout, and the promise still holds one value, so the
    // timeout does not settle a resolved promise again.
    looper.idleFor(Duration.ofSeconds(10))

    val position = promise.settled.single() as ReadableMap
    assertEquals(44.80, position.getMap("coords")!!.getDouble("latitude"), 0.0)
    // No listener is left registered after the first fix.
    assertEquals(emptyList<Any>(), device.getLocationUpdateListeners())
  }

  @Test
  fun currentPositionRejectsWhenItCannotGetAFix() {
    only(emptySet())
    val off = RecordingPromise()
    module.getCurrentPosition(1_000.0, off)
    // With every provider off, the rejection comes at once, before the looper runs.
    assertEquals("E_SERVICES_DISABLED", (off.settled.single() as Rejection).code)

    only(setOf(NETWORK_PROVIDER))
    val late = RecordingPromise()
    module.getCurrentPosition(1_000.0, late)
    // At 999 ms nothing has settled, and the 1000th ms fires the timeout; a fix that arrives
    // afterwards leaves the single rejection as it is.
    looper.idleFor(Duration.ofMillis(999))
    assertEquals(emptyList<Any>(), late.settled)
    looper.idleFor(Duration.ofMillis(1))
    device.simulateLocation(fix(NETWORK_PROVIDER, 44.80, 1_000))
    looper.idle()
    assertEquals(listOf(Rejection("E_TIMEOUT", "No location within 1000 ms")), late.settled)
  }

  /** A device that refuses location updates from the network provider with [refusal]. */
  @Implements(LocationManager::class)
  class RefusingNetwork : ShadowLocationManager() {
    /**
     * It lives in the companion object so a test can change it between calls; it is lateinit, so
     * it must be set before any request reaches this shadow.
     */
    companion object { lateinit var refusal: Exception }

    @Implementation
    override fun requestLocationUpdates(
      provider: String, minTime: Long, minDistance: Float, listener: LocationListener, looper: Looper?,
    ) {
      // Only network requests fail; GPS requests still go through to Robolectric's normal listener
      // bookkeeping.
      if (provider == NETWORK_PROVIDER) throw refusal
      super.requestLocationUpdates(provider, minTime, minDistance, listener, looper)
    }
  }

  @Test
  @Config(shadows = [RefusingNetwork::class])
  fun currentPositionRejectsWhenARequestFailsAndIgnoresLaterFixes() {
    only(setOf(GPS_PROVIDER, NETWORK_PROVIDER))
    RefusingNetwork.refusal = SecurityException("no location permission")
    val denied = RecordingPromise()
    module.getCurrentPosition(1_000.0, denied)
    looper.idle()
    // A SecurityException from either request becomes E_PERMISSION and keeps the exception's
    // message.
    assertEquals(listOf(Rejection("E_PERMISSION", "no location permission")), denied.settled)

    RefusingNetwork.refusal = IllegalStateException("refused")
    val promise = RecordingPromise()
    module.getCurrentPosition(1_000.0, promise)
    looper.idle()
    // Any other exception becomes E_REQUEST. A GPS fix after the rejection, and a wait past the
    // 1000 ms timeout, add nothing to the settled list.
    device.simulateLocation(fix(GPS_PROVIDER, 44.80, 1_000))
    looper.idleFor(Duration.ofMillis(2_000))
    assertEquals(listOf(Rejection("E_REQUEST", "refused")), promise.settled)
  }

  @Test
  fun watchEmitsEachFixUntilStopped() {
    only(setOf(GPS_PROVIDER))
    val started = RecordingPromise()
    // Watches 7 and 8 share the GPS provider. Only the first start's promise is checked, and it
    // resolves once with null.
    module.startWatch(7.0, 0.0, 0.0, started)
    module.startWatch(8.0, 0.0, 0.0, RecordingPromise())
    looper.idle()
    assertEquals(listOf<Any?>(null), started.settled)

    device.simulateLocation(fix(GPS_PROVIDER, 44.80, 1_000))
    looper.idle()
    // One fix emits one `NativeLocation.update` event for each active watch, in start order, and
    // each event carries its watchId as an int.
    assertEquals(listOf(7, 8), context.events.map { (name, data) ->
      assertEquals("NativeLocation.update", name)
      (data as ReadableMap).getInt("watchId")
    })

    module.stopWatch(7.0)
    // Stopping an id that was never started (99) must not throw or disturb watch 8.
    module.stopWatch(99.0)
    looper.idle()
    device.simulateLocation(fix(GPS_PROVIDER, 44.81, 2_000))
    looper.idle()
    assertEquals(8, (context.events.last().second as ReadableMap).getInt("watchId"))
    // Three events in all: two from the first fix and one from watch 8 alone.
    assertEquals(3, context.events.size)

    // invalidate ends the remaining watch as well, so the next fix emits nothing.
    module.invalidate()
    looper.idle()
    device.simulateLocation(fix(GPS_PROVIDER, 44.82, 3_000))
    looper.idle()
    assertEquals(3, context.events.size)
  }
}
