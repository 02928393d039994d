/*
 * Lets JavaScript point the ride-offer notification sound at a local file or back to the default
 * sound. For a custom sound, the file path is turned into a content URI through FileProvider and
 * read access is granted. The channel is then rebuilt with that URI through RideOfferChannel, and
 * the path is recorded. Reset rebuilds with the default URI and clears the recorded path. Both
 * resolve true on success or reject with their own error code.
 */
package com.beldevel.app

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File

/**
 * Switches the ride-offer notification channel between a custom sound file
 * and the default sound by recreating the channel.
 */
class OrderSoundModule(
  reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "OrderSoundModule"

  @ReactMethod
  fun applyCustomSound(localFilePath: String, promise: Promise) {
    try {
      val context = reactApplicationContext
      val path = localFilePath.removePrefix("file://")
      val file = File(path)
      if (!file.exists()) {
        promise.reject("FILE_NOT_FOUND", "No file at $localFilePath")
        return
      }
      // The authority is the package name plus .ordersoundprovider. getUriForFile throws if the
      // file lies outside that provider's configured paths, which ends in APPLY_FAILED.
      val soundUri = FileProvider.getUriForFile(
        context,
        context.packageName + ".ordersoundprovider",
        file
      )
      // System UI plays the channel sound, so it needs read access to the file.
      context.grantUriPermission(
        "com.android.systemui", soundUri,
        Intent.FLAG_GRANT_READ_URI_PERMISSION
      )
      val manager = context.getSystemService(Context.NOTIFICATION_SERVICE)
        as NotificationManager
      // The channel is rebuilt before the path is saved, so a failure here leaves the previously
      // saved path untouched.
      RideOfferChannel.recreateChannel(context, manager, soundUri)
      RideOfferChannel.setActiveCustomSoundPath(context, path)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("APPLY_FAILED", e.message, e)
    }
  }

  @ReactMethod
  fun resetToDefault(promise: Promise) {
    try {
      val context = reactApplicationContext
      val manager = context.getSystemService(Context.NOTIFICATION_SERVICE)
        as NotificationManager
      RideOfferChannel.recreateChannel(context, manager, RideOfferChannel.defaultSoundUri(context))
      // Mirrors applyCustomSound's order: rebuild the channel first, then record the path, here as
      // null.
      RideOfferChannel.setActiveCustomSoundPath(context, null)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("RESET_FAILED", e.message, e)
    }
  }
}
