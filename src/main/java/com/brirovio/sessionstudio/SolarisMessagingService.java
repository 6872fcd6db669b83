/*
 * Extends the Capacitor push MessagingService to look at each incoming FCM data message before
 * passing it on to the parent handler. The module field picks the action: call posts a
 * high-priority, insistent ringing notification with a full-screen intent to MainActivity and
 * briefly wakes the screen; call-end cancels that notification by its fixed id. ensureChannel,
 * showCall and cancelCall are static and take a Context, so they can run without a service
 * instance. showCall calls ensureChannel first, because the notification is built on that channel.
 */
package com.brirovio.sessionstudio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

// Catches Solaris FCM messages. An incoming "call" message:
//  - wakes the screen for a moment (wake lock)
//  - rings a notification on a ringtone channel with a fullScreenIntent,
//    so the app can take over the locked screen.
// A "call-end" message withdraws it. Tapping it opens the app for the call.
public class SolarisMessagingService extends MessagingService {

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        Map<String, String> data = msg.getData();
        // A message with no data map yields a null module, and only the parent handler runs.
        String module = data != null ? data.get("module") : null;

        if ("call".equals(module)) {
            // A missing title or body is passed on as null, and showCall replaces it with default
            // text.
            showCall(this, data.get("title"), data.get("body"));
        } else if ("call-end".equals(module)) {
            cancelCall(this);
        }
        // Every message, call messages included, is still handed to the parent handler.
        super.onMessageReceived(msg);
    }

    /**
     * CALL_ID is used as both the notification id and the PendingIntent request code. showCall and
     * cancelCall therefore post and withdraw the same notification.
     */
    static final String RING_CHANNEL = "solaris-ring";
    static final int CALL_ID = 7702;

    static void ensureChannel(Context ctx) {
        // Ringtone channel with high importance, so the call can show full screen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // An existing channel is left as it is. A channel's sound and importance cannot be changed
        // after it is created, so edits below only affect installs where the channel is new.
        if (nm.getNotificationChannel(RING_CHANNEL) != null) return;
        NotificationChannel ch = new NotificationChannel(
            RING_CHANNEL, "Incoming calls", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("A partner calling you: rings and wakes the screen");
        Uri tone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        ch.setSound(tone, new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        ch.enableVibration(true);
        // The pattern waits 0 ms, then gives three 900 ms pulses separated by 600 ms pauses, 3900
        // ms in all.
        ch.setVibrationPattern(new long[]{0, 900, 600, 900, 600, 900});
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        ch.setBypassDnd(false);
        nm.createNotificationChannel(ch);
    }

    static void showCall(Context ctx, String title, String body) {
        ensureChannel(ctx);
        Intent open = new Intent(ctx, MainActivity.class);
        // The extra marks this launch of MainActivity as coming from a call.
        open.putExtra("solaris_call", true);
        // SINGLE_TOP together with CLEAR_TOP reuses a running MainActivity instead of stacking a
        // new one.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT makes a repeat call reuse this PendingIntent with the new intent's
        // extras.
        PendingIntent pi = PendingIntent.getActivity(ctx, CALL_ID, open,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Ongoing stops the notification from being swiped away, auto-cancel removes it when
        // tapped, and it times out after 45 seconds. Sound and vibration are set here as well
        // because versions without channels read them from the notification itself.
        NotificationCompat.Builder b =
            new NotificationCompat.Builder(ctx, RING_CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_solaris)
                .setColor(0xFFE9B65F)
                .setContentTitle(title != null ? title : "Incoming call")
                .setContentText(body != null ? body : "Tap to answer in Solaris")
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(pi)
                .setFullScreenIntent(pi, true)  // the app takes over the locked screen
                .setOngoing(true)
                .setAutoCancel(true)
                .setTimeoutAfter(45_000)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
                .setVibrate(new long[]{0, 900, 600, 900, 600, 900});
        Notification n = b.build();
        // FLAG_INSISTENT repeats the sound until the notification is cancelled, tapped or timed
        // out.
        n.flags |= Notification.FLAG_INSISTENT;

        // Wake the screen for this call even with it off.
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, not just keeps
            // an already-lit screen on.
            PowerManager.WakeLock wl = pm.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "solaris:call");
            wl.acquire(10_000); // released on its own after ten seconds
        } catch (Exception ignore) {}

        try {
            // A failed post is swallowed, so it does not throw out of onMessageReceived.
            ctx.getSystemService(NotificationManager.class).notify(CALL_ID, n);
        } catch (Exception ignore) {}
    }

    static void cancelCall(Context ctx) {
        try {
            // Cancelling when no call notification is showing has no effect.
            ctx.getSystemService(NotificationManager.class).cancel(CALL_ID);
        } catch (Exception ignore) {}
    }
}
