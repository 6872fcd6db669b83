package com.brirovio.sessionstudio;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.getcapacitor.BridgeActivity;

/**
 * The app's start: Capacitor's bridge with the three Solaris plugins. What opened the app, a
 * watched place's id or "call", is kept in prefs under "open" for SolarisGeofence.opened.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(SolarisCallPlugin.class);
        registerPlugin(SolarisGeofencePlugin.class);
        registerPlugin(SolarisHubPlugin.class);
        super.onCreate(savedInstanceState);
        opened(getIntent());
    }

    // A call's intent reuses a running MainActivity, so it arrives here.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        opened(intent);
    }

    private void opened(Intent i) {
        boolean call = i.getBooleanExtra("solaris_call", false);
        String open = call ? "call" : i.getStringExtra(GeoStore.PLACE);
        if (open != null) GeoStore.prefs(this).edit().putString("open", open).apply();
        // Only a call takes over the locked screen.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(call);
            setTurnScreenOn(call);
        } else if (call) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }
}
