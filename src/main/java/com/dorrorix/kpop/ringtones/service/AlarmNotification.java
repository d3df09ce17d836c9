/*
 * Picks one notification per check, posts it and records its id so it is not picked again.
 * notifyNext asks nextNotify for the first unsent entry and posts it through post, which makes a
 * tap open MainActivity with the entry's search key. It then stores the id with addSentId. The
 * returned delay comes from preferences. The set of sent ids is read on each check and written
 * back after each post.
 */
package com.dorrorix.kpop.ringtones.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.dorrorix.kpop.ringtones.MainActivity;
import com.dorrorix.kpop.ringtones.MainApplication;
import com.dorrorix.kpop.ringtones.R;
import com.dorrorix.kpop.ringtones.RingtonePreferences;
import com.dorrorix.kpop.ringtones.defaultdata.DefaultDataLoader;
import com.dorrorix.kpop.ringtones.model.Notify;
import com.dorrorix.kpop.ringtones.request.HttpGetService;

import java.util.List;
import java.util.Set;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Posts the next notification that was not sent before: from the notify server, else from the
 * bundled notification.d, else the bundled collection.d. Sent ids are kept under LastSentNotify.
 */
public class AlarmNotification {
    private static final String NOTIFY_TYPE = "notification";

    /**
     * Reads the whole set, adds the id and writes the set back; an id that is already present
     * leaves the set as it was.
     */
    public static void addSentId(String id) {
        RingtonePreferences preferences = RingtonePreferences.getInstance();
        Set<String> ids = preferences.getStringSet(RingtonePreferences.ReferenceKey.LAST_SENT_NOTIFY);
        ids.add(id);
        preferences.putStringSet(RingtonePreferences.ReferenceKey.LAST_SENT_NOTIFY, ids);
    }

    /**
     * Posts at most one notification and returns the seconds to wait before the next check.
     */
    public static int notifyNext(Context context) {
        RingtonePreferences preferences = RingtonePreferences.getInstance();
        Notify notify = nextNotify(context,
                preferences.getStringSet(RingtonePreferences.ReferenceKey.LAST_SENT_NOTIFY));
        // The id is recorded only after post returns, so an exception from post leaves it
        // unrecorded.
        if (notify != null) {
            post(context, notify);
            addSentId(notify.getId());
        }
        // The delay in seconds, or 60 when AWAIT_SEND is not set.
        return preferences.getInteger(RingtonePreferences.ReferenceKey.AWAIT_SEND, 60);
    }

    private static Notify nextNotify(Context context, Set<String> sentIds) {
        List<Notify> notifies = HttpGetService.getNotifies(NOTIFY_TYPE, sentIds);
        // The bundled lists are used only when the server returns no entries at all, not when
        // every entry it returns was already sent.
        if (notifies.isEmpty()) {
            notifies = DefaultDataLoader.loadDefaultNotifications(context);
            notifies.add(DefaultDataLoader.loadCollectionNotification(context));
        }
        for (Notify notify : notifies) {
            // Null entries are skipped, and the first unsent entry in list order is returned.
            if (notify != null && !sentIds.contains(notify.getId())) {
                return notify;
            }
        }
        return null;
    }

    private static void post(Context context, Notify notify) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("onSearchKey", notify.getSearchKey());
        intent.putExtra("idLastSent", notify.getId());
        if (!TextUtils.isEmpty(notify.getOpenApp())) {
            intent.putExtra("openApp", notify.getOpenApp());
        }
        // The id's hash is both the PendingIntent request code and the notification id, so posting
        // the same id again replaces the earlier notification and, through FLAG_UPDATE_CURRENT,
        // its extras.
        int notifyId = notify.getId().hashCode();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notifyId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                MainApplication.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.icon_ringtone)
                .setContentTitle(notify.getTitle())
                .setContentText(notify.getMessage())
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(notifyId, builder.build());
        // Sets the badge to 1; it does not add to an existing count.
        ShortcutBadger.applyCount(context, 1);
    }
}
