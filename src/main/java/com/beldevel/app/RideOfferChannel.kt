package com.beldevel.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build

import androidx.core.content.FileProvider

import java.io.File

/**
 * Owns the Notification Channel for incoming ride offers.
 *
 * On Android 8+ sound/vibration/importance belong to the CHANNEL, not to
 * individual notifications, and a channel's sound can't be changed once it
 * is created. So whenever the sound changes we bump a sequence number,
 * create a fresh channel id (e.g. `ride_offers_v3`) and delete the prior one.
 *
 * Custom sounds are referenced by file path and exposed via FileProvider URIs.
 */
object RideOfferChannel {

    private const val PREFS_NAME = "order_sound_prefs"
    private const val LEGACY_CHANNEL_ID = "ride_offers"
    private const val KEY_CHANNEL_SEQ = "channel_seq"
    private const val KEY_CUSTOM_SOUND_PATH = "custom_sound_path"

    fun channelId(context: Context): String {
        // An unset sequence reads as 1, so this matches the channel ensureChannel creates first:
        // `ride_offers_v1`.
        val seq = prefs(context).getInt(KEY_CHANNEL_SEQ, 1)
        return "${LEGACY_CHANNEL_ID}_v$seq"
    }

    /**
     * Idempotent. Deletes the legacy `ride_offers` channel on first contact,
     * then ensures the current seq's channel exists with the active sound URI.
     */
    fun ensureChannel(context: Context, nm: NotificationManager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // A sequence of 0 (unset) marks first contact. The unversioned channel is removed once,
        // and 1 is stored so this never runs again.
        if (prefs(context).getInt(KEY_CHANNEL_SEQ, 0) == 0) {
            nm.deleteNotificationChannel(LEGACY_CHANNEL_ID)
            prefs(context).edit().putInt(KEY_CHANNEL_SEQ, 1).apply()
        }
        val seq = prefs(context).getInt(KEY_CHANNEL_SEQ, 1)
        // An existing channel is left untouched, so a changed sound only takes effect through
        // recreateChannel.
        if (nm.getNotificationChannel("${LEGACY_CHANNEL_ID}_v$seq") != null) return
        createChannel(context, nm, activeSoundUri(context))
    }

    /**
     * Bumps the channel sequence, deletes the prior channel and creates a
     * fresh one bound to [soundUri]. On Android < 8 channels don't exist, so
     * this is a no-op.
     */
    fun recreateChannel(context: Context, nm: NotificationManager, soundUri: Uri) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // For example, a stored seq of 2 deletes `ride_offers_v2`, stores 3 and creates
        // `ride_offers_v3`. With nothing stored it creates v1.
        val prevSeq = prefs(context).getInt(KEY_CHANNEL_SEQ, 0)
        nm.deleteNotificationChannel(LEGACY_CHANNEL_ID)
        if (prevSeq > 0) nm.deleteNotificationChannel("${LEGACY_CHANNEL_ID}_v$prevSeq")
        // apply() updates the in-memory prefs at once, so createChannel's channelId read already
        // sees the new seq.
        prefs(context).edit().putInt(KEY_CHANNEL_SEQ, prevSeq + 1).apply()
        createChannel(context, nm, soundUri)
    }

    /**
     * The id comes from the stored seq, so callers must store the seq before calling this.
     */
    private fun createChannel(context: Context, nm: NotificationManager, soundUri: Uri) {
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        val channel = NotificationChannel(
            channelId(context),
            "Новые заказы",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Звонок о новом заказе — работает даже когда открыто другое приложение"
            enableVibration(true)
            // Starts at once, then alternates 500 ms buzz and 500 ms pause, giving three buzzes.
            vibrationPattern = longArrayOf(0, 500, 500, 500, 500, 500)
            setSound(soundUri, attrs)
            // Shows the full offer on the lock screen.
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        nm.createNotificationChannel(channel)
    }

    /**
     * Resolves the currently-active sound URI. Prefers the user's custom
     * copy (FileProvider URI) when one is set and the file still exists, and
     * falls back to the bundled raw resource otherwise.
     */
    fun activeSoundUri(context: Context): Uri {
        val custom = prefs(context).getString(KEY_CUSTOM_SOUND_PATH, null)
        // A deleted custom file quietly falls back to the bundled sound. An existing channel keeps
        // its old URI until it is recreated.
        if (custom != null && File(custom).exists()) {
            // The authority must match the FileProvider this app registers, or this call throws.
            return FileProvider.getUriForFile(
                context,
                "${context.packageName}.ordersoundprovider",
                File(custom),
            )
        }
        return defaultSoundUri(context)
    }

    fun defaultSoundUri(context: Context): Uri =
        Uri.parse("android.resource://${context.packageName}/raw/new_order")

    /**
     * Records the path to the user's currently-active custom sound. Pass
     * null to revert to default.
     */
    fun setActiveCustomSoundPath(context: Context, path: String?) {
        prefs(context).edit().apply {
            // A null path drops the key, so activeSoundUri returns the default sound.
            if (path == null) remove(KEY_CUSTOM_SOUND_PATH)
            else putString(KEY_CUSTOM_SOUND_PATH, path)
        }.apply()
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
