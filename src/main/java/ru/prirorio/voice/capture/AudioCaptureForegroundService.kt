package ru.prirorio.voice.capture

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.content.ContextCompat
import ru.prirorio.voice.R

/**
 * A microphone foreground service: while it runs, audio capture goes on with the app in the
 * background. It only shows its notification; the capture itself belongs to the view model.
 */
class AudioCaptureForegroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Creating a channel whose id already exists changes nothing, so doing it on every start
        // command is harmless.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW),
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Идёт запись")
            .setSmallIcon(R.drawable.ic_launcher)
            .setOngoing(true)
            .build()
        // The microphone type has to be named here for the service to keep capturing once the app
        // is in the background.
        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        // Not sticky: if the process dies, Android does not restart the service, because the
        // capture it stands for is gone with the view model.
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL_ID = "recording"
        private const val NOTIFICATION_ID = 1

        /** False when Android refuses to start a foreground service now. */
        fun start(context: Context): Boolean = runCatching {
            ContextCompat.startForegroundService(context, Intent(context, AudioCaptureForegroundService::class.java))
        }.isSuccess

        fun stop(context: Context) {
            context.stopService(Intent(context, AudioCaptureForegroundService::class.java))
        }
    }
}
