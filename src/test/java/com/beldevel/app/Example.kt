// The start command (see README): plays the JS side of both modules and FCM's part, with the
// input given as system properties, and prints what the app does with it.
package com.beldevel.app

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.location.LocationManager.NETWORK_PROVIDER
import android.os.Looper
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Example {

  private val app = RuntimeEnvironment.getApplication()
  private val modules = appModules(TestReactContext(app))
  private val nm = app.getSystemService(NotificationManager::class.java)!!

  @Test
  fun run() {
    // Each input is optional: sound and fcm run only when their system property is set, while
    // location always runs, and a missing fix becomes the empty string.
    System.getProperty("sound")?.let(::sound)
    System.getProperty("fcm")?.let(::fcm)
    location(System.getProperty("fix").orEmpty())
  }

  private fun sound(path: String) {
    val module = modules.getValue("OrderSoundModule") as OrderSoundModule
    val promise = RecordingPromise()
    // "default" is a keyword rather than a path and asks the module to restore the channel's
    // default sound.
    if (path == "default") {
      module.resetToDefault(promise)
    } else {
      // The JS side keeps a downloaded sound in the app's files folder and passes that path.
      val kept = File(path).takeIf { it.isFile }?.let { it.copyTo(File(app.filesDir, it.name), true) }
      module.applyCustomSound(kept?.path ?: path, promise)
    }
    val channel = RideOfferChannel.channelId(app)
    // The sound is read back from NotificationManager, so it shows what the channel holds, not
    // what was requested; single() fails the run unless the promise settled exactly once.
    println("sound: ${promise.settled.single()}; channel $channel: ${nm.getNotificationChannel(channel)?.sound}")
  }

  private fun fcm(bodies: String) {
    val service = Robolectric.setupService(RideNotificationService::class.java)
    // Each non-blank line is one message body, delivered in order to the same service instance.
    bodies.lines().filter { it.isNotBlank() }.forEach { deliver(service, it) }
    // Gives the Intent data URI behind a notification's answer or decline PendingIntent, or null
    // when that action is absent.
    val link = { n: Notification, key: String ->
      n.extras.getParcelable(key, PendingIntent::class.java)?.let { shadowOf(it).savedIntent.data }
    }
    println("notifications: ${nm.activeNotifications.size}")
    for (s in nm.activeNotifications) {
      val n = s.notification
      println(
        "  id ${s.id} on ${n.channelId}: ${n.extras.getString(Notification.EXTRA_TITLE)} | " +
          "${n.extras.getString(Notification.EXTRA_TEXT)} | accept ${link(n, Notification.EXTRA_ANSWER_INTENT)}" +
          " | decline ${link(n, Notification.EXTRA_DECLINE_INTENT)}",
      )
    }
  }

  private fun location(fix: String) {
    val module = modules.getValue("NativeLocationModule") as NativeLocationModule
    val device = shadowOf(app.getSystemService(LocationManager::class.java))
    // For example, "52.1, 21.0" gives [52.1, 21.0]; a part that is not a number is dropped, so
    // "52.1,x" leaves one value and is refused below, and an empty fix gives an empty list.
    val coords = fix.split(",").mapNotNull { it.trim().toDoubleOrNull() }
    if (fix.isNotEmpty() && coords.size != 2) return println("fix: expected <latitude>,<longitude>")
    // GPS is enabled only when a fix is given and network is always disabled, so with no fix no
    // provider is enabled.
    device.setProviderEnabled(GPS_PROVIDER, coords.isNotEmpty())
    device.setProviderEnabled(NETWORK_PROVIDER, false)
    val promise = RecordingPromise()
    // The request is made and the main looper idled before the fix is simulated, so the location
    // arrives after the module has started waiting, not before.
    module.getCurrentPosition(5_000.0, promise)
    shadowOf(Looper.getMainLooper()).idle()
    if (coords.isNotEmpty()) {
      device.simulateLocation(Location(GPS_PROVIDER).apply {
        latitude = coords[0]
        longitude = coords[1]
        time = System.currentTimeMillis()
      })
      shadowOf(Looper.getMainLooper()).idle()
    }
    println("getCurrentPosition: ${promise.settled.single()}")
  }
}
