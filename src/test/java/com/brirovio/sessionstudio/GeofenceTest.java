package com.brirovio.sessionstudio;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** SolarisGeofence through the bridge; the system's side (permissions, a fired alert) is played here. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {

    static final String TWO = "{places:[{id:'home',lat:52.37,lng:4.89,radius:150},{id:'studio',lat:52.36,lng:4.9,radius:80}]}";
    final Application app = RuntimeEnvironment.getApplication();

    /** The proximity alert registered for the i-th place, if any. */
    PendingIntent alert(int i) {
        return PendingIntent.getActivity(app, i, new Intent(app, MainActivity.class),
            PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_NO_CREATE);
    }

    @Test
    public void savesRegistersAndClearsPlaces() throws Exception {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        Web web = new Web();
        assertEquals("{\"location\":true,\"background\":false,\"places\":2,\"registered\":2}",
            web.ok("SolarisGeofence", "setup", TWO).toString());
        assertEquals("{\"location\":true,\"background\":false,\"places\":2}",
            new Web().ok("SolarisGeofence", "status", "{}").toString());
        assertNotNull(alert(1));
        assertEquals(0, web.ok("SolarisGeofence", "clear", "{}").getInt("places"));
        assertNull(alert(0));
        assertNull(alert(1));
    }

    @Test
    public void keepsPlacesWithoutPermissionAndRefusesPlacesWithoutCoordinates() throws Exception {
        Web web = new Web();
        assertEquals("{\"location\":false,\"background\":false,\"places\":2,\"registered\":0}",
            web.ok("SolarisGeofence", "setup", TWO).toString());
        assertNull(alert(0));
        assertTrue(web.error("SolarisGeofence", "setup", "{places:[{id:'park',lat:52.1,radius:50}]}")
            .startsWith("Could not save the places: "));
        assertEquals(2, web.ok("SolarisGeofence", "status", "{}").getInt("places"));
    }

    @Test
    public void asksForLocationThenRegistersThePlacesAgain() throws Exception {
        Web web = new Web();
        web.ok("SolarisGeofence", "setup", TWO);
        String asked = web.send("SolarisGeofence", "requestLocation", "{}");
        ShadowActivity activity = shadowOf(web.app.get());
        for (int i = 0; i < 500 && activity.getLastRequestedPermission() == null; i++) Thread.sleep(10);
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        assertEquals(ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        web.app.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { 0, 0 });
        assertTrue(web.answer(asked).getJSONObject("data").getBoolean("location"));
        assertNotNull(alert(1));
        assertTrue(web.ok("SolarisGeofence", "requestLocation", "{}").getBoolean("location"));
    }

    @Test
    public void opensTheAppsSettingsForBackgroundLocation() throws Exception {
        Web web = new Web();
        assertEquals(false, web.ok("SolarisGeofence", "requestBackground", "{}").getBoolean("background"));
        assertAppSettingsOpened();
        web.ok("SolarisGeofence", "openSettings", "{}");
        assertAppSettingsOpened();
        shadowOf(app).grantPermissions(ACCESS_BACKGROUND_LOCATION);
        assertTrue(web.ok("SolarisGeofence", "requestBackground", "{}").getBoolean("background"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private void assertAppSettingsOpened() {
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        assertEquals("package:com.brirovio.sessionstudio", i.getDataString());
    }

    @Test
    public void reportsThePlaceThatOpenedTheAppOnce() throws Exception {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        Web web = new Web();
        web.ok("SolarisGeofence", "setup", TWO);
        assertEquals("", web.ok("SolarisGeofence", "opened", "{}").getString("open"));
        alert(1).send();
        Web opened = new Web(shadowOf(app).getNextStartedActivity());
        assertEquals("studio", opened.ok("SolarisGeofence", "opened", "{}").getString("open"));
        assertEquals("", opened.ok("SolarisGeofence", "opened", "{}").getString("open"));
    }
}
