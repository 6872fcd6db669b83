package com.brirovio.sessionstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Home;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    // The app starts, and each plugin answers the web layer through the bridge.
    @Test
    public void startsAndEveryPluginAnswers() throws Exception {
        try (Home home = Home.start(Paths.get("stubs/home.txt"))) {
            Web web = new Web();
            assertTrue(web.ok("SolarisCall", "fullScreen", "{}").has("allowed"));
            assertEquals(0, web.ok("SolarisGeofence", "status", "{}").getInt("places"));
            JSONObject hubs = web.ok("SolarisHub", "discover", "{}");
            assertEquals(2, hubs.getJSONArray("hubs").length());
        }
    }
}
