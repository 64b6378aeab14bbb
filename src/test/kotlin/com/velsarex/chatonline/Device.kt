package com.velsarex.chatonline

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.service.notification.StatusBarNotification
import com.google.firebase.messaging.FirebaseMessagingService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Plays the parts of the Android device and of the FCM client around the app, under Robolectric. */
object Device {

    val app: Application get() = RuntimeEnvironment.getApplication()

    /** The media players that the device has made since it was given a ringtone. */
    val players = mutableListOf<MediaPlayer>()

    /** Gives the device a default ringtone to play and turns the ring volume up. */
    fun giveRingtone() {
        players.clear()
        // Records every player the app creates, so that ringing() can inspect them later.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        val ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        // ShadowMediaPlayer rejects data sources it has no info for. 60 000 ms is 60 s, longer
        // than the 30 s ring limit, so stopping is left to the app.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ringtone), ShadowMediaPlayer.MediaInfo(60_000, 0))
        app.getSystemService(AudioManager::class.java)!!.setStreamVolume(AudioManager.STREAM_RING, 5, 0)
    }

    /**
     * Counts only players that are actually playing, not ones that are merely prepared or paused.
     */
    fun ringing() = players.filter { shadowOf(it).isReallyPlaying }

    /** Starts the activity that the launcher's intent for the app names. */
    fun launch() = open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    /** The service registered for the FCM client's messaging event, created as Android creates it. */
    fun messagingService(): FirebaseMessagingService {
        val event = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName)
        // Throws on null when the manifest registers no service for this action.
        val name = app.packageManager.resolveService(event, 0)!!.serviceInfo.name
        return Robolectric.buildService(Class.forName(name).asSubclass(FirebaseMessagingService::class.java)).create().get()
    }

    fun notifications(): List<StatusBarNotification> =
        app.getSystemService(NotificationManager::class.java)!!.activeNotifications.toList()

    /** Taps a notification and opens the activity that it starts. */
    fun tap(notification: Notification): Activity {
        // nextStartedActivity removes the intent it returns, so each tap takes exactly one started
        // activity.
        notification.contentIntent.send()
        return open(shadowOf(app).nextStartedActivity)
    }

    private fun open(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
            .setup().get()
}
