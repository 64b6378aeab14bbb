package com.velsarex.chatonline

import android.app.Notification
import android.content.Context
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The app's start on the Robolectric device: launches the app, then plays the FCM client, handing the
 * service each push of -Dpushes (pushes split by ';', data pairs by ',') a second apart and the token
 * of -Dtoken, and prints what the device then shows. Not a test: run it as the README says.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        println("Launcher opened ${Device.launch().javaClass.simpleName}")
        // Must come before the pushes, or call pushes would have no ringtone registered.
        Device.giveRingtone()
        val service = Device.messagingService()
        for (push in System.getProperty("pushes", "").split(';').filter { it.isNotBlank() }) {
            // "tipo=chamada_audio,title=Ana" gives {tipo: chamada_audio, title: Ana}. A pair
            // without '=' becomes its own key and value.
            service.onMessageReceived(RemoteMessage(push.split(',').associate { it.substringBefore('=') to it.substringAfter('=') }, null))
            // Pushes are one second apart, so a call's 30 s ringtone stops here only after about
            // 30 later pushes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        System.getProperty("token")?.let { service.onNewToken(it) }

        for (shown in Device.notifications()) {
            val extras = shown.notification.extras
            println("Notification ${shown.id} on ${shown.notification.channelId}: " +
                "${extras.getCharSequence(Notification.EXTRA_TITLE)} | ${extras.getCharSequence(Notification.EXTRA_TEXT)}")
            val opened = Device.tap(shown.notification)
            println("  tapped, opens ${opened.javaClass.simpleName} with ${opened.intent.extras}")
        }
        println("Ringtone playing: ${Device.ringing().isNotEmpty()}")
        println("Pending token: " +
            Device.app.getSharedPreferences("chat_online", Context.MODE_PRIVATE).getString("fcm_token_pendente", null))
    }
}
