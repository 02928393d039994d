/*
 * Checks how RideNotificationService turns FCM data messages into notifications. A new ride
 * request becomes a call-style notification with accept and decline links, a cancellation removes
 * only that ride's notification, and malformed messages show nothing. Bodies are built by `offer`
 * and handed over with `deliver`, and notifications are looked up by the ride id's hashCode. One
 * test drives the activity lifecycle, keyguard and screen state to show that an offer is hidden
 * only while all three say the user is looking at the app.
 */
package com.beldevel.app

import android.app.Activity
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import androidx.startup.InitializationProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A `ride:new_request` body; [extra] replaces its price and addresses. */
fun offer(rideId: String, extra: String = """"price":"450","currency":"RSD",""" +
  """"pickupAddress":"Knez Mihailova 1","dropoffAddress":"Aerodrom"""") =
  """{"type":"ride:new_request","rideId":"$rideId",$extra}"""

@RunWith(RobolectricTestRunner::class)
class RideOfferTest {

  private val app = RuntimeEnvironment.getApplication()
  private val service = Robolectric.setupService(RideNotificationService::class.java)
  private val nm = app.getSystemService(NotificationManager::class.java)!!

  private fun shown(rideId: String): Notification? = shadowOf(nm).getNotification(rideId.hashCode())
  private fun title(rideId: String) = shown(rideId)!!.extras.getString(Notification.EXTRA_TITLE)
  private fun intentOf(pi: PendingIntent?) = shadowOf(pi).savedIntent

  @Test
  fun offerInTheBackgroundShowsACallNotification() {
    // A channel with the unversioned id exists beforehand; the service must use ride_offers_v1 and
    // delete the old channel.
    nm.createNotificationChannel(
      NotificationChannel("ride_offers", "old", NotificationManager.IMPORTANCE_HIGH),
    )
    deliver(service, offer("r1"))

    val n = shown("r1")!!
    assertEquals("ride_offers_v1", n.channelId)
    // The title joins the fixed heading with price and currency, and the text joins pickup and
    // dropoff with an arrow.
    assertEquals("Новый заказ · 450 RSD", n.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("Knez Mihailova 1 → Aerodrom", n.extras.getString(Notification.EXTRA_TEXT))
    assertEquals(Notification.CATEGORY_CALL, n.category)
    assertNotNull(n.getLargeIcon())
    // Both the full-screen intent and the tap intent open MainActivity with `incoming_order` set.
    for (pi in listOf(n.fullScreenIntent, n.contentIntent)) {
      assertEquals(MainActivity::class.java.name, intentOf(pi).component!!.className)
      assertTrue(intentOf(pi).getBooleanExtra("incoming_order", false))
    }
    // The accept and decline actions carry deep links whose path holds the ride id, r1 here.
    val links = listOf(Notification.EXTRA_ANSWER_INTENT, Notification.EXTRA_DECLINE_INTENT)
      .map { intentOf(n.extras.getParcelable(it, PendingIntent::class.java)).data.toString() }
    assertEquals(listOf("com.beldevel.app://ride/r1/accept", "com.beldevel.app://ride/r1/decline"), links)
    assertEquals(
      Uri.parse("android.resource://com.beldevel.app/raw/new_order"),
      nm.getNotificationChannel("ride_offers_v1").sound,
    )
    assertNull(nm.getNotificationChannel("ride_offers"))
  }

  @Test
  fun cancelledOfferRemovesOnlyThatRide() {
    deliver(service, offer("r1"))
    deliver(service, offer("r2"))
    // Cancellation is matched by rideId, so r2 stays shown.
    deliver(service, """{"type":"ride:offer_cancelled","rideId":"r1"}""")
    assertNull(shown("r1"))
    assertNotNull(shown("r2"))
  }

  @Test
  fun offerIsHiddenOnlyWhileTheAppIsVisiblyInFront() {
    // Android starts the app's providers with its process; androidx.startup's starts
    // ProcessLifecycleOwner, which then sees the resumed activity.
    Robolectric.setupContentProvider(InitializationProvider::class.java)
    // A resumed activity puts the process in the foreground, but that alone does not hide an
    // offer.
    val front = Robolectric.buildActivity(Activity::class.java).setup()
    val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))
    val power = shadowOf(app.getSystemService(PowerManager::class.java))
    try {
      keyguard.setKeyguardLocked(true)
      // `locked` and `dark` each break one condition and are shown; only `front`, delivered with
      // the screen on and unlocked, is hidden.
      deliver(service, offer("locked"))
      keyguard.setKeyguardLocked(false)
      power.setIsInteractive(false)
      deliver(service, offer("dark"))
      power.setIsInteractive(true)
      deliver(service, offer("front"))
      assertNotNull(shown("locked"))
      assertNotNull(shown("dark"))
      assertNull(shown("front"))
    } finally {
      // ProcessLifecycleOwner outlives the test: the process goes back to the background.
      front.pause().stop()
      // ProcessLifecycleOwner reports the stop only after a short delay, so one second of looper
      // time lets the process reach the background before the next test.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }
  }

  @Test
  fun missingFieldsFallBack() {
    // A price without a currency drops out of the title entirely, and missing addresses fall back
    // to fixed placeholder text.
    deliver(service, offer("bare", """"price":"450""""))
    assertEquals("Новый заказ", title("bare"))
    assertEquals("Забрать рядом → …", shown("bare")!!.extras.getString(Notification.EXTRA_TEXT))
    // A numeric price gives the same title as a string price.
    deliver(service, offer("priced", """"price":450,"currency":"RSD""""))
    assertEquals("Новый заказ · 450 RSD", title("priced"))
  }

  @Test
  fun malformedMessagesShowNothing() {
    // The four cases are no body, text that is not JSON, an unknown type, and a request without
    // rideId; none may produce a notification.
    for (body in listOf(null, "not json", """{"type":"ride:unknown","rideId":"r1"}""",
        """{"type":"ride:new_request","price":"450"}""")) {
      deliver(service, body)
    }
    assertEquals(0, nm.activeNotifications.size)
  }
}
