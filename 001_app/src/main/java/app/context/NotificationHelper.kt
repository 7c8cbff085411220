package app.context

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

object NotificationHelper {
    fun areNotificationsEnabled(): Boolean {
        return NotificationManagerCompat.from(AppContext.application).areNotificationsEnabled()
    }

    /**
     * Creates the channel only if it does not exist yet. Settings of an existing channel are left
     * as they are. Below API 26 the id given to the builder is ignored.
     */
    fun createChannel(context: Context, id: String, name: String = id, importance: Int = NotificationManager.IMPORTANCE_DEFAULT): NotificationCompat.Builder {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager: NotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (notificationManager.getNotificationChannel(id) == null) {
                notificationManager.createNotificationChannel(NotificationChannel(id, name, importance))
            }
        }
        return NotificationCompat.Builder(context, id)
    }
}
