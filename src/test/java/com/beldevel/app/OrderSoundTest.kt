/*
 * Checks how OrderSoundModule sets the ride-offer notification sound. Each custom sound or reset
 * is observed through the channel id that the next delivered offer uses and through that channel's
 * sound URI. A sound file is made by copying the bundled raw tone into the files, cache or data
 * folder. Offers go through RideNotificationService, so the tests see the channel that the service
 * actually picks. Channel ids step up from v1 with each change, and superseded channels are
 * expected to be gone.
 */
package com.beldevel.app

import android.app.NotificationManager
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OrderSoundTest {

  private val app = RuntimeEnvironment.getApplication()
  private val module = appModules(TestReactContext(app)).getValue("OrderSoundModule") as OrderSoundModule
  private val service = Robolectric.setupService(RideNotificationService::class.java)
  private val nm = app.getSystemService(NotificationManager::class.java)!!
  private val bundled = Uri.parse("android.resource://com.beldevel.app/raw/new_order")

  init {
    // Each test gets new app folders, but FileProvider keeps the first ones for the process.
    val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
    (cache.get(null) as MutableMap<*, *>).clear()
  }

  /** A real sound: the bundled tone, copied where the JS side keeps a downloaded one. */
  private fun soundIn(dir: File) = File(dir, "order.wav").apply {
    app.contentResolver.openInputStream(bundled)!!.use { input -> outputStream().use { input.copyTo(it) } }
  }

  private fun channelOfOffer(rideId: String): String {
    deliver(service, offer(rideId))
    // Notifications are looked up by the ride id's hashCode, so each offer needs its own ride id
    // to be found.
    return shadowOf(nm).getNotification(rideId.hashCode()).channelId
  }

  @Test
  fun customSoundRecreatesTheChannelWithTheProviderUri() {
    assertEquals("ride_offers_v1", channelOfOffer("r1"))
    val file = soundIn(app.filesDir)
    for ((path, channel) in listOf(file.path to "ride_offers_v2", "file://${file.path}" to "ride_offers_v3")) {
      val promise = RecordingPromise()
      module.applyCustomSound(path, promise)
      assertEquals(listOf(true), promise.settled)
      assertEquals(channel, channelOfOffer("after $channel"))
      assertEquals(
        Uri.parse("content://com.beldevel.app.ordersoundprovider/files/order.wav"),
        nm.getNotificationChannel(channel).sound,
      )
    }
    // Only the newest channel remains; v1 and v2 have been deleted.
    assertNull(nm.getNotificationChannel("ride_offers_v1"))
    assertNull(nm.getNotificationChannel("ride_offers_v2"))
  }

  @Test
  fun resetBringsBackTheBundledSound() {
    module.applyCustomSound(soundIn(app.cacheDir).path, RecordingPromise())
    val promise = RecordingPromise()
    module.resetToDefault(promise)
    assertEquals(listOf(true), promise.settled)
    // The reset counts as a change: after one custom sound (v2 would be the custom one), the reset
    // channel is v2 with the bundled tone.
    assertEquals("ride_offers_v2", channelOfOffer("r1"))
    assertEquals(bundled, nm.getNotificationChannel("ride_offers_v2").sound)
    assertEquals(bundled, RideOfferChannel.activeSoundUri(app))
  }

  @Test
  fun soundErrorsLeaveTheChannelAlone() {
    val missing = RecordingPromise()
    module.applyCustomSound("/sdcard/none.mp3", missing)
    // A missing file is rejected with its path in the message.
    assertEquals(listOf(Rejection("FILE_NOT_FOUND", "No file at /sdcard/none.mp3")), missing.settled)
    // Outside the files and cache folders the FileProvider has no URI for the file.
    val outside = RecordingPromise()
    module.applyCustomSound(soundIn(app.dataDir).path, outside)
    // The data folder holds a real file but has no FileProvider root, so the failure shows up as
    // APPLY_FAILED rather than FILE_NOT_FOUND. After both failures the next offer still uses v1.
    assertEquals("APPLY_FAILED", (outside.settled.single() as Rejection).code)
    assertEquals("ride_offers_v1", channelOfOffer("r1"))
    assertEquals(bundled, RideOfferChannel.activeSoundUri(app))

    val file = soundIn(app.filesDir)
    module.applyCustomSound(file.path, RecordingPromise())
    // After a successful apply, the active sound is a content URI.
    assertTrue(RideOfferChannel.activeSoundUri(app).toString().startsWith("content://"))
    file.delete()
    // Once the custom file is deleted, activeSoundUri falls back to the bundled tone with no
    // further call to the module.
    assertEquals(bundled, RideOfferChannel.activeSoundUri(app))
  }
}
