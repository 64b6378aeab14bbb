/*
 * Checks, under Robolectric, how the FCM messaging service that the app registers turns pushes and
 * tokens into notifications, ringtones and saved preferences. Each test drives the service through
 * Device, which stands in for the phone and the FCM client, then reads back active notifications,
 * media players and preferences. The push's type picks one of two channels. A message gets its own
 * notification per push. A call gets a single notification that rings in a loop for thirty
 * seconds.
 */
package com.velsarex.chatonline

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ChatFirebaseMessagingServiceTest {

    /**
     * Lazy, so the service and manager are made only once a test runs, after Robolectric has set
     * up the application. JUnit builds a new test instance for each test, so each test gets its
     * own service.
     */
    private val service by lazy { Device.messagingService() }
    private val manager by lazy { Device.app.getSystemService(NotificationManager::class.java)!! }

    /**
     * Device.players is shared across tests, so clearing it and registering the ringtone again
     * before each test keeps Device.ringing() to this test's players.
     */
    @Before
    fun giveRingtone() = Device.giveRingtone()

    /**
     * Spreads the pairs into the push's data map, where a repeated key keeps its last value.
     */
    private fun push(vararg data: Pair<String, String>, notification: RemoteMessage.Notification? = null) =
        service.onMessageReceived(RemoteMessage(mapOf(*data), notification))

    /**
     * Advances the main looper's clock and runs the tasks that fall due, so delayed ringtone stops
     * fire without real waiting.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** The one notification that a push shows, with the earlier ones cleared. */
    private fun shown(vararg data: Pair<String, String>, notification: RemoteMessage.Notification? = null): Notification {
        // Cleared first because single() throws unless exactly one notification is active.
        manager.cancelAll()
        push(*data, notification = notification)
        return Device.notifications().single().notification
    }

    /**
     * A missing title or text shows up as "null" in the joined string.
     */
    private fun Notification.text() =
        "${extras.getCharSequence(Notification.EXTRA_TITLE)} | ${extras.getCharSequence(Notification.EXTRA_TEXT)}"

    @Test
    fun eachChatMessageShowsItsOwnNotification() {
        push("title" to "Ana", "body" to "Oi")
        // Without the gap both pushes could get the same id, and the second notification would
        // replace the first.
        Thread.sleep(2) // message ids come from the millisecond clock
        push("title" to "Bia", "body" to "Tudo bem?")

        val shown = Device.notifications().map { it.notification }
        assertEquals(setOf("Ana | Oi", "Bia | Tudo bem?"), shown.map { it.text() }.toSet())
        assertTrue(shown.all { it.channelId == "roger_connect_mensagens_v4" })
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("roger_connect_mensagens_v4").importance)
    }

    @Test
    fun callRingsLoopingAndReplacesAnEarlierCall() {
        push("tipo" to "chamada_audio", "title" to "Ana")
        push("tipo" to "chamada_video", "title" to "Bia")

        // Both calls post under the one id 7777, so the video call replaces the audio call rather
        // than adding a second notification.
        val call = Device.notifications().single()
        assertEquals(7777, call.id)
        assertEquals("roger_connect_chamadas_tocando_v6", call.notification.channelId)
        assertEquals("Bia | Você está recebendo uma chamada de vídeo.", call.notification.text())
        assertEquals(Notification.CATEGORY_CALL, call.notification.category)
        assertTrue(call.notification.flags and Notification.FLAG_INSISTENT != 0)
        assertTrue(call.notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertNotNull(call.notification.fullScreenIntent)
        // Only the newest player rings, so the second call also stopped the first call's ringtone.
        assertEquals(listOf(Device.players.last()), Device.ringing())
        assertTrue(Device.players.last().isLooping)
    }

    @Test
    fun eachRingtoneStopsThirtySecondsAfterItsOwnCall() {
        // The first call comes at 0 s and the second at 20 s. At 35 s the first one's 30 s limit
        // has passed, but the second rings until 50 s, so at 51 s nothing rings.
        push("tipo" to "chamada_audio")
        idle(20)
        push("tipo" to "chamada_audio")
        idle(15)
        assertEquals(listOf(Device.players.last()), Device.ringing())
        idle(16)
        assertEquals(emptyList<Any>(), Device.ringing())
    }

    @Test
    fun newTokenIsKeptAsPending() {
        service.onNewToken("token-1")

        // The token is expected under fcm_token_pendente in the private chat_online preferences.
        val prefs = Device.app.getSharedPreferences("chat_online", Context.MODE_PRIVATE)
        assertEquals("token-1", prefs.getString("fcm_token_pendente", null))
    }

    @Test
    fun launcherAndTappedNotificationsOpenMainActivity() {
        val launched = Device.launch()
        val root = launched.findViewById<ViewGroup>(R.id.rootContainer)
        // The chat WebView must sit directly inside rootContainer, not deeper in the layout.
        assertSame(root, launched.findViewById<WebView>(R.id.webViewChat)!!.parent)

        // A push with no type key counts as a message, and its tap carries tipo_notificacao
        // "mensagem".
        val message = Device.tap(shown("title" to "Ana"))
        assertTrue(message is MainActivity)
        assertEquals(true, message.intent.getBooleanExtra("abrir_chat", false))
        assertEquals("mensagem", message.intent.getStringExtra("tipo_notificacao"))

        val call = Device.tap(shown("type" to "chamada_video"))
        assertTrue(call is MainActivity)
        assertEquals(true, call.intent.getBooleanExtra("abrir_chat", false))
        assertEquals(true, call.intent.getBooleanExtra("abrir_chamada", false))
        assertEquals("chamada_video", call.intent.getStringExtra("tipo_notificacao"))
    }

    @Test
    fun typeComesFromTipoThenTypeThenTipoNotificacaoAndOnlyCallTypesRing() {
        val calls = "roger_connect_chamadas_tocando_v6"
        val messages = "roger_connect_mensagens_v4"
        // When keys disagree, tipo beats type and type beats tipo_notificacao. Matching is
        // case-sensitive, so "CHAMADA_AUDIO" does not count as a call.
        assertEquals(messages, shown("tipo" to "mensagem", "type" to "chamada_audio").channelId)
        assertEquals(calls, shown("type" to "chamada_audio", "tipo_notificacao" to "mensagem").channelId)
        assertEquals(calls, shown("tipo_notificacao" to "chamada_video").channelId)
        assertEquals(messages, shown("tipo" to "CHAMADA_AUDIO").channelId)
    }

    @Test
    fun titleAndTextComeFromDataThenNotificationBlockThenTypeDefault() {
        val block = RemoteMessage.Notification("Bloco", "Corpo do bloco")
        // Data title and body win over titulo and mensagem, and those win over the notification
        // block.
        assertEquals("A | B", shown("title" to "A", "titulo" to "X", "body" to "B", "mensagem" to "Y", notification = block).text())
        assertEquals("X | Y", shown("titulo" to "X", "mensagem" to "Y", notification = block).text())
        assertEquals("Bloco | Corpo do bloco", shown(notification = block).text())
        // A block whose title and body are both null falls through to the call type's default
        // text.
        assertEquals("🎥 Chamada de vídeo | Você está recebendo uma chamada de vídeo.",
            shown("tipo" to "chamada_video", notification = RemoteMessage.Notification(null, null)).text())
        assertEquals("📞 Chamada de áudio | Você está recebendo uma ligação.", shown("tipo" to "chamada_audio").text())
    }

    @Test
    fun emptyPushShowsDefaultMessage() {
        assertEquals("Roger Connect | Você recebeu uma nova mensagem.", shown().text())
    }

    @Test
    fun existingChannelsAreKept() {
        for (id in listOf("roger_connect_mensagens_v4", "roger_connect_chamadas_tocando_v6")) {
            // Made beforehand at low importance under the service's own ids. After the pushes,
            // each channel must keep the name and importance it had.
            manager.createNotificationChannel(NotificationChannel(id, "Antigo", NotificationManager.IMPORTANCE_LOW))
        }
        push("title" to "Ana")
        push("tipo" to "chamada_audio")

        for (channel in manager.notificationChannels) {
            assertEquals("Antigo", channel.name)
            assertEquals(NotificationManager.IMPORTANCE_LOW, channel.importance)
        }
    }
}
