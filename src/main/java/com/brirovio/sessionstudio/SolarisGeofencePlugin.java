/*
 * Bridges location permissions and a saved list of places between the web layer and GeoStore,
 * under the plugin name SolarisGeofence. Most methods answer with state(), a snapshot of both
 * location permissions and the number of saved places. setup and clear change what is saved. setup
 * and the permission callback both call GeoStore.register. Permission requests go through
 * Capacitor's alias system, and both request methods return through afterPermission.
 */
package com.brirovio.sessionstudio;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import org.json.JSONObject;

/**
 * Fine and coarse share the location alias. Background has its own alias so it can be requested
 * separately.
 */
@CapacitorPlugin(name = "SolarisGeofence", permissions = {
    @Permission(alias = "location", strings = {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    }),
    @Permission(alias = "background", strings = { Manifest.permission.ACCESS_BACKGROUND_LOCATION })
})
public class SolarisGeofencePlugin extends Plugin {

    private JSObject state() {
        JSObject r = new JSObject();
        r.put("location", GeoStore.fine(getContext()));
        r.put("background", GeoStore.background(getContext()));
        // A config without a places array counts as zero places.
        r.put("places", GeoStore.config(getContext()).optJSONArray("places") == null ? 0 : GeoStore.config(getContext()).optJSONArray("places").length());
        return r;
    }

    @PluginMethod public void status(PluginCall call) { call.resolve(state()); }

    // The app pushes the places to watch; they are saved and registered.
    @PluginMethod
    public void setup(PluginCall call) {
        try {
            // The whole call payload, not a single field, is re-parsed into an org.json object and
            // handed to GeoStore.save.
            JSONObject cfg = new JSONObject(call.getData().toString());
            GeoStore.save(getContext(), cfg);
            // register is called after save, and its returned count is added to the reply as
            // registered.
            int n = GeoStore.register(getContext());
            JSObject r = state(); r.put("registered", n);
            call.resolve(r);
        } catch (Exception e) { call.reject("Could not save the places: " + e.getMessage()); }
    }

    @PluginMethod
    public void clear(PluginCall call) {
        GeoStore.clear(getContext());
        // The saved config is then overwritten with an empty object.
        GeoStore.save(getContext(), new JSONObject());
        call.resolve(state());
    }

    // Fine location: the system dialog.
    @PluginMethod
    public void requestLocation(PluginCall call) {
        // If permission is already granted, the call resolves at once without showing a dialog.
        if (getPermissionState("location") == PermissionState.GRANTED) { call.resolve(state()); return; }
        requestPermissionForAlias("location", call, "afterPermission");
    }

    // Background location: on Android 11+ "Allow all the time" is not offered
    // as a dialog, so the app's settings are opened instead.
    @PluginMethod
    public void requestBackground(PluginCall call) {
        // If background location is already granted, the call resolves at once.
        if (GeoStore.background(getContext())) { call.resolve(state()); return; }
        if (Build.VERSION.SDK_INT >= 30) {
            openAppSettings();
            // This resolves immediately with the current state, before the user can choose
            // anything in settings, so the caller has to check status again on returning.
            call.resolve(state());
            return;
        }
        requestPermissionForAlias("background", call, "afterPermission");
    }

    // This runs whatever the user chose in the dialog. register is attempted whether or not
    // permission was granted, and the reply carries the resulting state.
    @PermissionCallback
    private void afterPermission(PluginCall call) {
        GeoStore.register(getContext());
        call.resolve(state());
    }

    @PluginMethod
    public void openSettings(PluginCall call) { openAppSettings(); call.resolve(); }

    private void openAppSettings() {
        // Opens this app's details screen in system settings, where location can be set to Allow
        // all the time.
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", getContext().getPackageName(), null));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
    }

    // Reports what opened the app, then forgets it.
    @PluginMethod
    public void opened(PluginCall call) {
        String v = GeoStore.prefs(getContext()).getString("open", "");
        // The value is read and then removed, so a second call returns the empty default.
        GeoStore.prefs(getContext()).edit().remove("open").apply();
        JSObject r = new JSObject(); r.put("open", v);
        call.resolve(r);
    }
}
