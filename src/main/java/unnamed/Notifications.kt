/*
 * Builds and posts download notifications. NotificationCompatBuilder collects the content,
 * progress, actions and flag bits in its fields, and build turns them into a platform
 * Notification. NotificationHelper.notify posts a notification under an id. NotificationChannels
 * exposes channel setters as single static calls, and ItemStatusText turns an item into its status
 * text.
 */
package unnamed

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.drawable.Icon
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build

/** Posts notifications through the system's notification manager. */
class NotificationHelper(context: Context) {
    /**
     * getSystemService can return null; the !! makes construction fail at once instead of at the
     * first notify.
     */
    @JvmField
    val manager: NotificationManager = context.getSystemService(NotificationManager::class.java)!!

    /**
     * Posting again with an id already shown replaces that notification.
     */
    fun notify(id: Int, notification: Notification) = manager.notify(id, notification)
}

/**
 * Title and intent of one action button; either may be null.
 */
class NotificationAction(@JvmField val title: CharSequence?, @JvmField val intent: PendingIntent?)

/** Collects a notification's parts and builds it on the downloads channel. */
class NotificationCompatBuilder(private val context: Context) {
    /** Holds the small icon and the flags until [build]. */
    @JvmField val notification = Notification()
    @JvmField var contentTitle: CharSequence? = null
    @JvmField var contentText: CharSequence? = null
    @JvmField var contentIntent: PendingIntent? = null
    @JvmField var category: String? = null
    /**
     * Passed to setVisibility; the default 0 equals Notification.VISIBILITY_PRIVATE.
     */
    @JvmField var visibility = 0
    @JvmField var silent = false
    /**
     * Together with progress, reaches the builder only when this is above 0 or
     * progressIndeterminate is set.
     */
    @JvmField var progressMax = 0
    @JvmField var progress = 0
    @JvmField var progressIndeterminate = false
    @JvmField val actions = ArrayList<NotificationAction>()

    /**
     * Bits are only ever added here, never cleared.
     */
    fun setFlag(flag: Int) {
        notification.flags = notification.flags or flag
    }

    @Suppress("DEPRECATION")
    fun build(): Notification {
        // Only the ongoing, only-alert-once and auto-cancel bits are read back into the builder.
        val flags = notification.flags
        // The channel constructor exists only from API 26; older versions build without a channel,
        // so CHANNEL_ID is not used there.
        val builder = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(context, CHANNEL_ID) else Notification.Builder(context))
            .setSmallIcon(notification.icon)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setContentIntent(contentIntent)
            .setCategory(category)
            .setVisibility(visibility)
            .setOngoing(flags and Notification.FLAG_ONGOING_EVENT != 0)
            .setOnlyAlertOnce(flags and Notification.FLAG_ONLY_ALERT_ONCE != 0)
            .setAutoCancel(flags and Notification.FLAG_AUTO_CANCEL != 0)
        // With progressMax 100 and progress 40 the bar shows 40%; with progressMax 0 and not
        // indeterminate, no bar is set.
        if (progressMax > 0 || progressIndeterminate) builder.setProgress(progressMax, progress, progressIndeterminate)
        // setSilent exists only from API 31, so silent has no effect on older versions.
        if (silent && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) builder.setSilent(true)
        // Buttons are added in list order and carry no icon.
        for (action in actions) builder.addAction(Notification.Action.Builder(null as Icon?, action.title, action.intent).build())
        return builder.build()
    }

    companion object {
        const val CHANNEL_ID = "downloads"

        /** Texts longer than 5120 characters are cut, as the platform would. */
        @JvmStatic
        fun limitCharSequenceLength(text: CharSequence?): CharSequence? =
            if (text != null && text.length > 5120) text.subSequence(0, 5120) else text
    }
}

/** The channel settings that DownloadNotifier applies, one call each. */
object NotificationChannels {
    @JvmStatic fun createChannel(id: String, name: CharSequence, importance: Int) = NotificationChannel(id, name, importance)
    @JvmStatic fun setDescription(channel: NotificationChannel, description: String?) { channel.description = description }
    @JvmStatic fun resetGroup(channel: NotificationChannel) { channel.group = null }
    @JvmStatic fun enableBadge(channel: NotificationChannel) = channel.setShowBadge(true)
    @JvmStatic fun setSound(channel: NotificationChannel, sound: Uri?, attributes: AudioAttributes?) = channel.setSound(sound, attributes)
    @JvmStatic fun disableLights(channel: NotificationChannel) = channel.enableLights(false)
    @JvmStatic fun resetLightColor(channel: NotificationChannel) { channel.lightColor = 0 }
    @JvmStatic fun clearVibrationPattern(channel: NotificationChannel) { channel.vibrationPattern = null }
    @JvmStatic fun disableVibration(channel: NotificationChannel) = channel.enableVibration(false)
    /**
     * A null channel is skipped without registering anything.
     */
    @JvmStatic fun createNotificationChannel(manager: NotificationManager, channel: NotificationChannel?) {
        if (channel != null) manager.createNotificationChannel(channel)
    }
}

/** The summary text of one item in the several-downloads notification: its status. */
class ItemStatusText(private val notifier: DownloadNotifier, private val kind: Int) : (Any?) -> CharSequence {
    /**
     * Anything that is not a DownloadItem, null included, makes the cast throw.
     */
    override fun invoke(item: Any?): CharSequence = (item as DownloadItem).status
}
