package com.beldevel.app

import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.net.Uri
import android.os.PowerManager

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import org.json.JSONException
import org.json.JSONObject

/**
 * FCM entry point for ride offers. The payload arrives as one stringified
 * JSON object inside the `body` field of `RemoteMessage.data`:
 *
 *   {
 *     "type":     "ride:new_request" | "ride:offer_cancelled",
 *     "rideId":   "...",
 *     "price":    "...",
 *     "currency": "...",
 *     "pickupAddress":  "...",
 *     "dropoffAddress": "..."
 *   }
 *
 * A new request shows a CallStyle notification with a full-screen intent,
 * unless the app is visibly in the foreground. A cancelled offer removes
 * that notification again.
 */
class RideNotificationService : FirebaseMessagingService() {

    /**
     * Only the stringified JSON in `data["body"]` is read. Other data keys and the notification
     * payload are ignored.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        // Parse the stringified body envelope; missing or malformed data is
        // ignored.
        val envelope = parseBodyEnvelope(message.data) ?: return

        // Unknown or missing types fall through and do nothing.
        when (envelope["type"]) {
            "ride:new_request" -> {
                // Offers are shown whenever the driver could miss them: screen off, keyguard up,
                // or the app not resumed.
                if (!isForeground()) {
                    showIncomingOrder(envelope)
                }
            }
            "ride:offer_cancelled" -> cancelIncomingOrder(envelope)
        }
    }


    private fun isForeground(): Boolean {
        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        val keyguardManager = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
        // A resumed activity behind the lock screen or with the screen off still counts as
        // background.
        if (!powerManager.isInteractive || keyguardManager.isKeyguardLocked) return false
        return ProcessLifecycleOwner.get().lifecycle.currentState
            .isAtLeast(Lifecycle.State.RESUMED)
    }

    /**
     * Returns null if `body` is absent or not a JSON object. Non-string values such as numbers are
     * turned into their text form.
     */
    private fun parseBodyEnvelope(raw: Map<String, String>): Map<String, String>? {
        val bodyRaw = raw["body"] ?: return null
        return try {
            val json = JSONObject(bodyRaw)
            val out = mutableMapOf<String, String>()
            val keys = json.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                out[k] = json.optString(k)
            }
            out
        } catch (parseErr: JSONException) {
            null
        }
    }

    private fun ensureChannel(nm: NotificationManager) {
        RideOfferChannel.ensureChannel(this, nm)
    }

    /**
     * Builds the PendingIntent that opens MainActivity, optionally carrying
     * an Accept/Decline deep-link.
     */
    private fun openAppPendingIntent(requestCode: Int, deepLink: Uri? = null): PendingIntent {
        val intent = if (deepLink != null) {
            Intent(Intent.ACTION_VIEW, deepLink, this, MainActivity::class.java)
        } else {
            Intent(this, MainActivity::class.java)
        }.apply {
            // NEW_TASK is needed to start an activity from a service. SINGLE_TOP with CLEAR_TOP
            // reuses a running MainActivity instead of stacking another copy.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_CLEAR_TOP
            // Marks the launch as coming from an incoming-order notification.
            putExtra("incoming_order", true)
        }
        return PendingIntent.getActivity(
            this,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun showIncomingOrder(data: Map<String, String>) {
        val rideId = data["rideId"] ?: return
        // Must use the same derivation as cancelIncomingOrder, or a cancel cannot find this
        // notification. Posting again for the same ride replaces the existing notification.
        val notificationId = rideId.hashCode()
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        ensureChannel(nm)

        val price = data["price"]
        val currency = data["currency"]
        // Price appears only when both price and currency are present, e.g. "Новый заказ · 450
        // RSD".
        val title = if (price != null && currency != null) {
            "Новый заказ · $price $currency"
        } else {
            "Новый заказ"
        }
        // The fallbacks apply only to missing keys. An empty string is shown as-is.
        val pickup = data["pickupAddress"] ?: "Забрать рядом"
        val dropoff = data["dropoffAddress"] ?: "…"
        val text = "$pickup → $dropoff"

        // The tap, accept and decline intents use different request codes. This keeps
        // FLAG_UPDATE_CURRENT on one from overwriting another.
        val contentPi = openAppPendingIntent(rideId.hashCode())
        // Accept/decline carry the rideId in the deep-link path.
        val acceptPi = openAppPendingIntent(
            (rideId + "accept").hashCode(),
            Uri.parse("com.beldevel.app://ride/$rideId/accept"),
        )
        val declinePi = openAppPendingIntent(
            (rideId + "decline").hashCode(),
            Uri.parse("com.beldevel.app://ride/$rideId/decline"),
        )

        // CallStyle needs a `caller` person; the title doubles as its name.
        val caller = Person.Builder().setName(title).build()

        // Sound and vibration come from the channel (RideOfferChannel).
        val notificationBuilder = NotificationCompat.Builder(this, RideOfferChannel.channelId(this))
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(0xFF2B3A55.toInt())
            .setLargeIcon(taxiIconBitmap())
            .setContentTitle(title)
            .setContentText(text)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOngoing(true)
            .setAutoCancel(false)
            .setFullScreenIntent(contentPi, true)
            .setContentIntent(contentPi)
            .setStyle(
                NotificationCompat.CallStyle.forIncomingCall(
                    caller,
                    declinePi,
                    acceptPi,
                )
            )

        // Ongoing and not auto-cancelled, so it stays until cancelIncomingOrder or the opened app
        // removes it.
        NotificationManagerCompat.from(this).notify(
            notificationId,
            notificationBuilder.build(),
        )
    }

    /**
     * Renders the launcher foreground, zoomed by 1.2 and clipped to a white
     * circle, into a 192x192 bitmap for the notification's large-icon slot.
     */
    private fun taxiIconBitmap(): Bitmap {
        // 192 * 1.2 = 230.4 px drawn at offset -19.2, covering -19.2..211.2. The 19.2 px spilling
        // past each edge is cut off by the clip.
        val canvasSize = 192
        val bitmap = Bitmap.createBitmap(canvasSize, canvasSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
        val canvasHalf = canvasSize / 2f
        canvas.drawCircle(canvasHalf, canvasHalf, canvasHalf, paint)

        // Clip to the same circle so the overscan is masked cleanly.
        val clip = Path().apply {
            addCircle(canvasHalf, canvasHalf, canvasHalf, Path.Direction.CW)
        }
        // The white circle is drawn before clipping, so the clip only masks the foreground.
        canvas.clipPath(clip)

        val fg = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher_foreground)
        val brandZoom = 1.20f
        val brandSize = canvasSize * brandZoom
        val brandOffset = (canvasSize - brandSize) / 2f
        val brandPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        canvas.drawBitmap(
            fg,
            null,
            RectF(brandOffset, brandOffset, brandOffset + brandSize, brandOffset + brandSize),
            brandPaint,
        )

        return bitmap
    }

    private fun cancelIncomingOrder(data: Map<String, String>) {
        val rideId = data["rideId"] ?: return
        // Same id as in showIncomingOrder; nothing happens if no such notification is showing.
        val notificationId = rideId.hashCode()
        NotificationManagerCompat.from(this).cancel(notificationId)
    }
}
