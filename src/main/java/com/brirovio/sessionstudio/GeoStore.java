package com.brirovio.sessionstudio;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The watched places, {places: [{id, lat, lng, radius}, ...]}, kept in the app's prefs and
 * registered as the platform's proximity alerts. A place that fires opens MainActivity with
 * its id under PLACE.
 */
final class GeoStore {

    static final String PLACE = "solaris_place";

    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("solaris", Context.MODE_PRIVATE);
    }

    static boolean fine(Context ctx) {
        return ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
    }

    // Before API 29 there is no separate background permission: fine location covers it.
    static boolean background(Context ctx) {
        if (Build.VERSION.SDK_INT < 29) return fine(ctx);
        return ctx.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
    }

    static JSONObject config(Context ctx) {
        try {
            return new JSONObject(prefs(ctx).getString("places", "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    // Every place needs its coordinates and radius, or nothing is saved.
    static void save(Context ctx, JSONObject cfg) {
        JSONArray places = cfg.optJSONArray("places");
        for (int i = 0; places != null && i < places.length(); i++) {
            JSONObject p = places.optJSONObject(i);
            if (p == null || Double.isNaN(p.optDouble("lat")) || Double.isNaN(p.optDouble("lng"))
                    || Double.isNaN(p.optDouble("radius"))) {
                throw new IllegalArgumentException("place " + (i + 1) + " needs lat, lng and radius.");
            }
        }
        prefs(ctx).edit().putString("places", cfg.toString()).apply();
    }

    // Registers every saved place again; none without fine location.
    @SuppressWarnings("MissingPermission")
    static int register(Context ctx) {
        clear(ctx);
        JSONArray places = config(ctx).optJSONArray("places");
        if (!fine(ctx) || places == null) return 0;
        LocationManager lm = ctx.getSystemService(LocationManager.class);
        for (int i = 0; i < places.length(); i++) {
            JSONObject p = places.optJSONObject(i);
            Intent open = new Intent(ctx, MainActivity.class).putExtra(PLACE, p.optString("id"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The platform takes only a mutable intent, to add whether the place was entered.
            lm.addProximityAlert(p.optDouble("lat"), p.optDouble("lng"), (float) p.optDouble("radius"),
                -1, PendingIntent.getActivity(ctx, i, open,
                    PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        prefs(ctx).edit().putInt("registered", places.length()).apply();
        return places.length();
    }

    // Removes the alerts that register() made.
    static void clear(Context ctx) {
        LocationManager lm = ctx.getSystemService(LocationManager.class);
        for (int i = prefs(ctx).getInt("registered", 0) - 1; i >= 0; i--) {
            PendingIntent pi = PendingIntent.getActivity(ctx, i, new Intent(ctx, MainActivity.class),
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_NO_CREATE);
            if (pi == null) continue;
            lm.removeProximityAlert(pi);
            pi.cancel();
        }
        prefs(ctx).edit().remove("registered").apply();
    }
}
