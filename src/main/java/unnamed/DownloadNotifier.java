/*
 * Shows the ongoing download notification for the download service. The constructor registers a
 * low-importance channel on Android O and later. updateNotification throttles calls, builds a
 * notification from the current item collection through buildNotification and posts it under the
 * fixed id 1 when notifications are enabled. buildNotification picks one of three layouts: a
 * preparing state for an empty collection, a detailed view with a cancel action for exactly one
 * item, and a summary with averaged progress for several items. lastNotifiedTime is the only
 * mutable state and holds the elapsed-realtime stamp of the last update that got past the
 * throttle.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import com.nortalix.magpie.MainActivity;
import com.nortalix.magpie.R;
import com.nortalix.magpie.engine.DownloadService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class DownloadNotifier {
    public final DownloadService service;
    public final NotificationHelper notifier;
    /**
     * Milliseconds from SystemClock.elapsedRealtime; it starts at 0, so the first unforced call is
     * throttled only if the device booted less than a second ago.
     */
    public long lastNotifiedTime;

    public DownloadNotifier(DownloadService service) {
        this.service = service;
        this.notifier = new NotificationHelper(service);
        Uri defaultUri = Settings.System.DEFAULT_NOTIFICATION_URI;
        AudioAttributes attributes = Notification.AUDIO_ATTRIBUTES_DEFAULT;

        String channelName = service.getString(R.string.download_channel_name);
        String channelDescription = service.getString(R.string.download_channel_description);

        // Stays null below Android O, and the second version check keeps that null from reaching
        // createNotificationChannel.
        NotificationChannel channel = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance with the default sound and a badge, and with lights and vibration
            // turned off.
            channel = NotificationChannels.createChannel(NotificationCompatBuilder.CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            NotificationChannels.setDescription(channel, channelDescription);
            NotificationChannels.resetGroup(channel);
            NotificationChannels.enableBadge(channel);
            NotificationChannels.setSound(channel, defaultUri, attributes);
            NotificationChannels.disableLights(channel);
            NotificationChannels.resetLightColor(channel);
            NotificationChannels.clearVibrationPattern(channel);
            NotificationChannels.disableVibration(channel);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannels.createNotificationChannel(this.notifier.manager, channel);
        }
    }

    /**
     * Opens MainActivity with CLEAR_TOP in a new task. Request code 0 with UPDATE_CURRENT means
     * each call reuses and refreshes the same PendingIntent.
     */
    public final PendingIntent createMainIntent() {
        Intent intent = new Intent(this.service, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntentActivity = PendingIntent.getActivity(service, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return pendingIntentActivity;
    }

    /**
     * Elements are cast to DownloadItem, so a non-empty collection holding anything else throws
     * ClassCastException.
     */
    public final Notification buildNotification(Collection all) {
        NotificationCompatBuilder builder = new NotificationCompatBuilder(this.service);
        Notification notification = builder.notification;
        notification.icon = android.R.drawable.stat_sys_download;
        // Ongoing plus only-alert-once and silent let the frequent progress updates replace the
        // shown notification without alerting again.
        builder.setFlag(Notification.FLAG_ONGOING_EVENT);
        builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE);
        builder.silent = true;
        builder.category = Notification.CATEGORY_PROGRESS;
        builder.visibility = Notification.VISIBILITY_PUBLIC;
        builder.contentIntent = createMainIntent();
        // A single item gets its own detailed notification, several get a summary.
        DownloadItem singleItem = null;
        // Lists are checked by size. Other collections are checked by taking one element and
        // confirming the iterator then ends. singleItem stays null for zero items or for several.
        if (all instanceof List) {
            List list = (List) all;
            if (list.size() == 1) singleItem = (DownloadItem) list.get(0);
        } else {
            Iterator it = all.iterator();
            if (it.hasNext()) {
                Object e = it.next();
                if (!it.hasNext()) singleItem = (DownloadItem) e;
            }
        }
        // An empty collection shows only a title and an indeterminate bar, with no text and no
        // cancel action.
        if (all.isEmpty()) {
            builder.contentTitle = NotificationCompatBuilder.limitCharSequenceLength(this.service.getString(R.string.download_preparing));
            builder.progressMax = 0;
            builder.progress = 0;
            builder.progressIndeterminate = true;
        } else if (singleItem != null) {
            String title = singleItem.request.title;
            if (title == null) {
                title = this.service.getString(R.string.download_untitled);
            }
            builder.contentTitle = NotificationCompatBuilder.limitCharSequenceLength(title);
            String text = null;
            // status is used without a null check, so a single item needs a non-null status.
            String status = singleItem.status;
            if (status.equals("queued")) {
                text = this.service.getString(R.string.download_waiting);
            } else if (status.equals("merging")) {
                text = this.service.getString(R.string.download_finishing);
            } else {
                // With a speed the text shows percent and speed, and without one it falls back to
                // percent only. The int cast truncates, so progress 42.7 shows as 42.
                String speed = singleItem.speed;
                if (speed != null) {
                    Object[] formatArgs = new Object[]{Integer.valueOf((int) singleItem.progress), speed};
                    text = this.service.getString(R.string.download_percent_speed, formatArgs);
                }
                if (text == null) {
                    Object[] percentArgs = new Object[]{Integer.valueOf((int) singleItem.progress)};
                    text = this.service.getString(R.string.download_percent, percentArgs);
                }
            }
            builder.contentText = NotificationCompatBuilder.limitCharSequenceLength(text);
            // Same truncation for the bar. A queued item gets an indeterminate bar instead.
            int percent = (int) singleItem.progress;
            boolean indeterminate = singleItem.status.equals("queued");
            builder.progressMax = 100;
            builder.progress = percent;
            builder.progressIndeterminate = indeterminate;
            String label = this.service.getString(R.string.download_cancel);
            String taskId = singleItem.request.id;
            Intent cancelIntent = new Intent(this.service, DownloadService.class)
                    .setAction(DownloadService.ACTION_CANCEL)
                    .putExtra("id", taskId);
            // The request code comes from the task id's hash, so the cancel intents of different
            // downloads are kept as separate PendingIntents instead of one refreshing the other's
            // extras.
            PendingIntent pendingIntentService = PendingIntent.getService(service, taskId.hashCode(), cancelIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.actions.add(new NotificationAction(label, pendingIntentService));
        } else {
            // Several items: the title shows the count. The text joins each item's status string,
            // rendered by ItemStatusText, with commas; limit -1 joins every item, so the "..."
            // marker is never used.
            String formatted = this.service.getString(R.string.download_many, Integer.valueOf(all.size()));
            builder.contentTitle = NotificationCompatBuilder.limitCharSequenceLength(formatted);
            String statusText = CollectionsKt.joinToString(all, ", ", "", "", -1, "...", new ItemStatusText(this, 1));
            builder.contentText = NotificationCompatBuilder.limitCharSequenceLength(statusText);
            ArrayList progresses = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(all, 10));
            Iterator itemIterator = all.iterator();
            while (itemIterator.hasNext()) {
                DownloadItem entry = (DownloadItem) itemIterator.next();
                progresses.add(Float.valueOf(entry.progress));
            }
            // Overall progress is the average of all item progresses.
            Iterator progressIterator = progresses.iterator();
            // Mean of the item progresses; for example, 20, 50 and 80 give 150 / 3 = 50. This
            // branch needs at least two items, so count is never 0 here and the NaN case does not
            // arise.
            double sum = 0.0;
            int count = 0;
            while (progressIterator.hasNext()) {
                Object next = progressIterator.next();
                sum += (double) ((Number) next).floatValue();
                count++;
                if (count < 0) throw new ArithmeticException("Count overflow has happened.");
            }
            double average = count == 0 ? Double.NaN : sum / count;
            builder.progressMax = 100;
            builder.progress = (int) average;
            builder.progressIndeterminate = false;
        }
        return builder.build();
    }

    /**
     * An unforced call within 1000 ms of the last update is dropped, not deferred. For example,
     * with the last update at 5000, a call at 5600 is skipped and one at 6000 is posted. Pass
     * force to post regardless of timing.
     */
    public final void updateNotification(Collection items, boolean force) {
        long currentTime = SystemClock.elapsedRealtime();
        // Throttle updates to at most one per second unless forced.
        if (!force) {
            if (currentTime - this.lastNotifiedTime < 1000L) return;
        }
        // The stamp is set before building and posting, so an update that is not shown still
        // counts toward the throttle.
        this.lastNotifiedTime = currentTime;
        Notification notification = buildNotification(items);
        NotificationHelper helper = this.notifier;
        // Nothing is posted while the user has notifications turned off. A SecurityException from
        // posting is swallowed and that update is lost.
        if (helper.manager.areNotificationsEnabled()) {
            try {
                helper.notify(1, notification);
            } catch (SecurityException ignored) {
            }
        }
    }
}
