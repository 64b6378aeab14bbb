/*
 * Turns incoming push messages into Android notifications: each message is classified as an audio
 * call, a video call or an ordinary chat message, and its title and body are filled from the data
 * payload, then from the notification payload, then from fixed Portuguese defaults. Calls get a
 * high-priority, full-screen, insistent notification on their own channel and also start the
 * default ringtone through a process-wide Ringtone that a main-thread timer stops after 30
 * seconds. Messages get an auto-cancelling notification on a separate channel. Each notification
 * path creates its channel before posting, and a refreshed push token is only stored locally.
 */
package com.velsarex.chatonline

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class ChatFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Holds state shared by every instance of this service in the process.
     */
    companion object {
        private const val CANAL_MENSAGENS = "roger_connect_mensagens_v4"
        private const val CANAL_CHAMADAS = "roger_connect_chamadas_tocando_v6"
        /**
         * One fixed id for all call notifications, so a new call replaces the shown one instead of
         * stacking.
         */
        private const val NOTIFICATION_ID_CHAMADA = 7777

        /**
         * Kept at process level so a later call, or the scheduled stop, can reach the ringtone a
         * previous message started.
         */
        private var ringtoneChamada: Ringtone? = null
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        // The first key present wins. For example, data {type=chamada_video} gives
        // "chamada_video", and a payload with none of the three keys is treated as "mensagem".
        val tipo =
            message.data["tipo"]
                ?: message.data["type"]
                ?: message.data["tipo_notificacao"]
                ?: "mensagem"

        // The data payload takes precedence over the notification payload; the type-based text is
        // used only when all three are missing.
        val titulo =
            message.data["title"]
                ?: message.data["titulo"]
                ?: message.notification?.title
                ?: when (tipo) {
                    "chamada_video" -> "🎥 Chamada de vídeo"
                    "chamada_audio" -> "📞 Chamada de áudio"
                    else -> "Roger Connect"
                }

        val corpo =
            message.data["body"]
                ?: message.data["mensagem"]
                ?: message.notification?.body
                ?: when (tipo) {
                    "chamada_video" -> "Você está recebendo uma chamada de vídeo."
                    "chamada_audio" -> "Você está recebendo uma ligação."
                    else -> "Você recebeu uma nova mensagem."
                }

        android.util.Log.d("ROGER_FCM", "FCM recebido")
        android.util.Log.d("ROGER_FCM", "tipo=$tipo")
        android.util.Log.d("ROGER_FCM", "titulo=$titulo")
        android.util.Log.d("ROGER_FCM", "corpo=$corpo")
        android.util.Log.d("ROGER_FCM", "data=${message.data}")

        // Only these two exact values take the call path; any other or unknown type is shown as a
        // chat message.
        if (tipo == "chamada_audio" || tipo == "chamada_video") {
            mostrarNotificacaoChamada(
                titulo = titulo,
                corpo = corpo,
                tipo = tipo
            )

            // Runs after the notification is posted, so a failure in ringtone playback is caught
            // there and does not prevent the call notification.
            tocarSomChamada()
        } else {
            mostrarNotificacaoMensagem(
                titulo = titulo,
                corpo = corpo
            )
        }
    }

    /**
     * Called by the messaging library when the registration token changes.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)

        android.util.Log.d("FCM_TOKEN", "Novo token FCM gerado")

        // The token is only saved under "fcm_token_pendente" in the "chat_online" preferences;
        // this service sends it nowhere.
        getSharedPreferences("chat_online", MODE_PRIVATE)
            .edit()
            .putString("fcm_token_pendente", token)
            .apply()
    }

    private fun mostrarNotificacaoMensagem(
        titulo: String,
        corpo: String
    ) {
        // On Android 8 and later the channel must exist before notify, or the notification is not
        // shown.
        criarCanalMensagens()

        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("abrir_chat", true)
            putExtra("tipo_notificacao", "mensagem")
        }

        // FLAG_UPDATE_CURRENT makes every message notification share the single pending intent for
        // request code 1001, carrying the newest extras; the call path's 2001 keeps the two from
        // overwriting each other.
        val pendingIntent = PendingIntent.getActivity(
            this,
            1001,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notificacao = NotificationCompat.Builder(this, CANAL_MENSAGENS)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(titulo)
            .setContentText(corpo)
            .setStyle(NotificationCompat.BigTextStyle().bigText(corpo))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A time-derived id gives each message its own notification instead of replacing the
        // previous one.
        manager.notify(System.currentTimeMillis().toInt(), notificacao)
    }

    private fun mostrarNotificacaoChamada(
        titulo: String,
        corpo: String,
        tipo: String
    ) {
        criarCanalChamadas()

        val intentAbrir = Intent(this, MainActivity::class.java).apply {
            flags =
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                // NEW_TASK allows the full-screen intent to start the activity from the service
                // when no task of the app is in front.
                Intent.FLAG_ACTIVITY_NEW_TASK

            putExtra("abrir_chat", true)
            putExtra("abrir_chamada", true)
            putExtra("tipo_notificacao", tipo)
        }

        val pendingAbrir = PendingIntent.getActivity(
            this,
            2001,
            intentAbrir,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val somChamada =
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)

        // The first value is the delay before vibrating, then on and off times alternate: 900 on,
        // 300 off, 900 on, 300 off, 1200 on, 300 off, 1200 on, about 5.1 s in total.
        val vibracao = longArrayOf(
            0,
            900,
            300,
            900,
            300,
            1200,
            300,
            1200
        )

        // On Android 8 and later the channel's sound and vibration apply and these builder
        // settings are used only on older versions, where no default flag is set so that the
        // call's own sound and vibration pattern are used.
        val notificacao = NotificationCompat.Builder(this, CANAL_CHAMADAS)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(titulo)
            .setContentText(corpo)
            .setStyle(NotificationCompat.BigTextStyle().bigText(corpo))
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setDefaults(0)
            .setSound(somChamada)
            .setVibrate(vibracao)
            .setOngoing(true)
            .setAutoCancel(true)
            .setFullScreenIntent(pendingAbrir, true)
            .setContentIntent(pendingAbrir)
            .build()

        // Repete o som até a notificação ser cancelada
        notificacao.flags = notificacao.flags or NotificationCompat.FLAG_INSISTENT

        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Shares its id with every earlier call notification, so it replaces any that is still
        // showing.
        manager.notify(NOTIFICATION_ID_CHAMADA, notificacao)

        android.util.Log.d("ROGER_FCM", "Notificação de chamada exibida: $tipo")
    }

    /**
     * Plays the default ringtone in the app process, independently of the notification's own
     * sound, and limits it to 30 seconds.
     */
    private fun tocarSomChamada() {
        try {
            // Stops a ringtone left by an earlier call so that at most one of them plays through
            // this field.
            pararSomChamada()

            val somChamada =
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)

            val ringtone =
                RingtoneManager.getRingtone(applicationContext, somChamada)

            // Looping is only available from Android 9; on older versions the ringtone plays once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ringtone.isLooping = true
            }

            // Stored before play so that the timer and a later call can stop it.
            ringtoneChamada = ringtone
            ringtone.play()

            // Para o toque automaticamente após 30 segundos
            Handler(Looper.getMainLooper()).postDelayed({
                // Only the ringtone this stop was scheduled for is stopped, so a newer call
                // still rings for its own 30 s.
                if (ringtoneChamada === ringtone) pararSomChamada()
            }, 30000)

            android.util.Log.d("ROGER_FCM", "Som de chamada iniciado.")
        } catch (e: Exception) {
            android.util.Log.e("ROGER_FCM", "Erro ao tocar chamada", e)
        }
    }

    /**
     * Errors from stop are logged only, and the field is left set if stop throws.
     */
    private fun pararSomChamada() {
        try {
            ringtoneChamada?.stop()
            ringtoneChamada = null
        } catch (e: Exception) {
            android.util.Log.e("ROGER_FCM", "Erro ao parar som de chamada", e)
        }
    }

    private fun criarCanalMensagens() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // The system keeps an existing channel's settings, so changes to the sound or vibration
        // below only take effect under a new channel id.
        if (manager.getNotificationChannel(CANAL_MENSAGENS) != null) return

        val canal = NotificationChannel(
            CANAL_MENSAGENS,
            "Mensagens do Roger Connect",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Notificações de novas mensagens"
            enableLights(true)
            lightColor = Color.BLUE
            enableVibration(true)
            // Two short 250 ms pulses with a 150 ms pause, starting at once.
            vibrationPattern = longArrayOf(0, 250, 150, 250)

            setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )

            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }

        manager.createNotificationChannel(canal)
    }

    private fun criarCanalChamadas() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // As with messages, an existing channel keeps its first settings and is not rebuilt.
        if (manager.getNotificationChannel(CANAL_CHAMADAS) != null) return

        val somChamada =
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)

        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        val canal = NotificationChannel(
            CANAL_CHAMADAS,
            "Chamadas do Roger Connect",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Notificações de chamadas de áudio e vídeo"
            enableLights(true)
            lightColor = Color.GREEN
            enableVibration(true)
            vibrationPattern = longArrayOf(
                0,
                900,
                300,
                900,
                300,
                1200,
                300,
                1200
            )
            // The ringtone usage attributes make the channel sound play as a ringtone rather than
            // as a short notification sound.
            setSound(somChamada, audioAttributes)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }

        manager.createNotificationChannel(canal)
    }
}
