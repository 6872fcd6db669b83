package com.brirovio.sessionstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.INotificationManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.provider.Settings;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/** SolarisCall through the bridge, and call pushes handed to SolarisMessagingService as Firebase does. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @Test
    public void tellsAndOpensTheFullScreenPermission() throws Exception {
        Web web = new Web();
        assertFalse(web.ok("SolarisCall", "fullScreen", "{}").getBoolean("allowed"));
        // The system lets the app use full-screen intents.
        ReflectionHelpers.setStaticField(NotificationManager.class, "sService", Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] { INotificationManager.class },
            (proxy, method, args) -> method.getName().equals("canUseFullScreenIntent")));
        try {
            assertTrue(web.ok("SolarisCall", "fullScreen", "{}").getBoolean("allowed"));
        } finally {
            ReflectionHelpers.setStaticField(NotificationManager.class, "sService", null);
        }
        web.ok("SolarisCall", "openFullScreenSettings", "{}");
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, i.getAction());
        assertEquals("package:com.brirovio.sessionstudio", i.getDataString());
    }

    @Test
    public void routesCallAudio() throws Exception {
        AudioManager audio = app.getSystemService(AudioManager.class);
        AudioDeviceInfo ear = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build();
        AudioDeviceInfo speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
        shadowOf(audio).setAvailableCommunicationDevices(List.of(ear, speaker));
        Web web = new Web();
        web.ok("SolarisCall", "inCall", "{on:true}");
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(web.ok("SolarisCall", "speaker", "{on:true}").getBoolean("speaker"));
        assertSame(speaker, audio.getCommunicationDevice());
        assertFalse(web.ok("SolarisCall", "speaker", "{on:false}").getBoolean("speaker"));
        assertSame(ear, audio.getCommunicationDevice());
        shadowOf(audio).setAvailableCommunicationDevices(List.of(ear));
        assertTrue(web.ok("SolarisCall", "speaker", "{on:true}").getBoolean("speaker"));
        assertSame(ear, audio.getCommunicationDevice());
        web.ok("SolarisCall", "inCall", "{on:false}");
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertNull(audio.getCommunicationDevice());
    }

    @Test
    public void ringsFullScreenAndWithdrawsACall() throws Exception {
        SolarisMessagingService fcm = Robolectric.setupService(SolarisMessagingService.class);
        PushNotificationsPlugin.staticBridge = null;
        RemoteMessage ring = push("call", "Mia", "Calling from the studio");
        fcm.onMessageReceived(ring);
        assertSame(ring, PushNotificationsPlugin.lastMessage);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Notification n = shadowOf(notifications).getNotification(SolarisMessagingService.CALL_ID);
        assertEquals(SolarisMessagingService.RING_CHANNEL, n.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel(SolarisMessagingService.RING_CHANNEL).getImportance());
        assertTrue(notifications.getNotificationChannel(SolarisMessagingService.RING_CHANNEL).getSound() != null);
        assertEquals(Notification.CATEGORY_CALL, n.category);
        assertTrue((n.flags & Notification.FLAG_INSISTENT) != 0);
        assertEquals("Mia", n.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(n.fullScreenIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("solaris_call", false));

        fcm.onMessageReceived(push("call-end", null, null));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        fcm.onMessageReceived(push("call", null, null));
        n = shadowOf(notifications).getNotification(SolarisMessagingService.CALL_ID);
        assertEquals("Incoming call", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tap to answer in Solaris", n.extras.getString(Notification.EXTRA_TEXT));
        notifications.cancelAll();
        RemoteMessage other = push(null, "News", "Not a call");
        fcm.onMessageReceived(other);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertSame(other, PushNotificationsPlugin.lastMessage);
    }

    private static RemoteMessage push(String module, String title, String body) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("solaris@fcm.googleapis.com");
        if (module != null) b.addData("module", module);
        if (title != null) b.addData("title", title).addData("body", body);
        return b.build();
    }

    @Test
    public void tappingTheCallOpensTheAppOverTheLockScreen() throws Exception {
        Web web = new Web();
        assertFalse(shadowOf(web.app.get()).getShowWhenLocked());
        SolarisMessagingService.showCall(app, null, null);
        shadowOf(notifications).getNotification(SolarisMessagingService.CALL_ID).contentIntent.send();
        web.app.newIntent(shadowOf(app).getNextStartedActivity());
        assertTrue(shadowOf(web.app.get()).getShowWhenLocked());
        assertTrue(shadowOf(web.app.get()).getTurnScreenOn());
        assertEquals("call", web.ok("SolarisGeofence", "opened", "{}").getString("open"));
    }
}
