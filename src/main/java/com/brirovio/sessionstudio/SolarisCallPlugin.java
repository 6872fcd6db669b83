/*
 * Exposes call support to the web layer under the plugin name SolarisCall: a check for whether the
 * app may post full-screen notifications, a way to open the settings page that grants it, and
 * control over call audio. fullScreen and openFullScreenSettings branch on API level 34, where
 * canUseFullScreenIntent and its settings action exist. inCall and speaker work on the same
 * AudioManager. inCall moves the audio into or out of communication mode. speaker chooses the
 * output within that mode, using communication devices from API 31 and the speakerphone flag below
 * it.
 */
package com.brirovio.sessionstudio;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.List;

@CapacitorPlugin(name = "SolarisCall")
public class SolarisCallPlugin extends Plugin {

    @PluginMethod
    public void fullScreen(PluginCall call) {
        JSObject r = new JSObject();
        boolean ok = true;
        // Below API 34 there is no per-app check to make, so allowed stays true.
        if (Build.VERSION.SDK_INT >= 34) {
            NotificationManager nm = getContext().getSystemService(NotificationManager.class);
            // A missing NotificationManager counts as not allowed rather than failing the call.
            ok = nm != null && nm.canUseFullScreenIntent();
        }
        r.put("allowed", ok);
        call.resolve(r);
    }

    @PluginMethod
    public void openFullScreenSettings(PluginCall call) {
        try {
            Intent i;
            if (Build.VERSION.SDK_INT >= 34) {
                // The package: URI points the settings screen at this app.
                i = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                        Uri.parse("package:" + getContext().getPackageName()));
            } else {
                // Older versions fall back to the app's notification settings, with the package
                // passed as an extra.
                i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
            }
            // The flag lets startActivity run from a Context that is not an Activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) {
            // Any failure, such as no activity handling the action, reaches the web side as a
            // rejection carrying the exception's message.
            call.reject("Could not open the settings: " + e.getMessage());
        }
    }

    private AudioManager audio() {
        return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    // Leave or enter a call's audio. When going out of the call it puts
    // the audio back to normal: MODE_NORMAL and the default output.
    @PluginMethod
    public void inCall(PluginCall call) {
        AudioManager am = audio();
        // Boolean.TRUE.equals treats a null result as false, so a missing on means leaving the
        // call.
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        int mode = on ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL;
        // Audio errors are swallowed, and the call resolves either way, so the web side never sees
        // a failure from this method.
        try {
            am.setMode(mode);
            if (!on) {
                // From API 31 the output chosen by speaker is a communication device, so it is
                // cleared. Older versions undo the speakerphone flag instead.
                if (Build.VERSION.SDK_INT >= 31) {
                    am.clearCommunicationDevice();
                } else {
                    am.setSpeakerphoneOn(false);
                }
            }
        } catch (Exception ignored) { }
        call.resolve();
    }

    // Switch the output between the earpiece and the loudspeaker.
    @SuppressWarnings("deprecation")
    @PluginMethod
    public void speaker(PluginCall call) {
        AudioManager am = audio();
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        try {
            // If inCall has not already done so, speaker puts the audio into communication mode
            // before routing it.
            if (am.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
                am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
            if (Build.VERSION.SDK_INT >= 31) {
                // Pick the built-in speaker or earpiece.
                List<AudioDeviceInfo> devs = am.getAvailableCommunicationDevices();
                int want = on ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                              : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
                AudioDeviceInfo pick = null;
                for (AudioDeviceInfo d : devs) {
                    // The first listed device of the wanted type wins.
                    if (d.getType() == want) { pick = d; break; }
                }
                // If the wanted device is absent and on is false, routing is cleared back to the
                // default. If on is true and no built-in speaker is listed, nothing changes, yet
                // the reply still says speaker true.
                if (pick != null) am.setCommunicationDevice(pick);
                else if (!on) am.clearCommunicationDevice();
            } else {
                am.setSpeakerphoneOn(on);
            }
            JSObject r = new JSObject();
            // This echoes the requested state; it is not read back from the AudioManager.
            r.put("speaker", on);
            call.resolve(r);
        } catch (Exception e) {
            call.reject("Could not switch the speaker: " + e.getMessage());
        }
    }
}
