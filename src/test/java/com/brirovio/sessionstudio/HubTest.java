package com.brirovio.sessionstudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Home;

/** SolarisHub through the bridge, against the stand-in hubs and plug of stubs/home.txt. */
@RunWith(RobolectricTestRunner.class)
public class HubTest {

    static final String PRO = "{hub:'34ea34b61d2e',host:'10.77.0.2'", MINI = "{hub:'780f77a0bc14',host:'10.77.0.3'";
    static Home home;

    @BeforeClass public static void start() throws Exception { home = Home.start(Paths.get("stubs/home.txt")); }

    @AfterClass public static void stop() throws Exception { home.close(); }

    @Test
    public void discoversEveryHub() throws Exception {
        String hubs = new Web().ok("SolarisHub", "discover", "{}").getJSONArray("hubs").toString();
        assertTrue(hubs, hubs.contains("{\"id\":\"34ea34b61d2e\",\"host\":\"10.77.0.2\",\"model\":\"RM4 Pro\","
            + "\"name\":\"Living room\",\"locked\":false,\"rf\":true}"));
        assertTrue(hubs, hubs.contains("{\"id\":\"780f77a0bc14\",\"host\":\"10.77.0.3\",\"model\":\"RM mini 3\","
            + "\"name\":\"Bedroom\",\"locked\":true,\"rf\":false}"));
    }

    @Test
    public void pingsAHubAndNamesWhyNot() throws Exception {
        Web web = new Web();
        assertTrue(web.ok("SolarisHub", "ping", PRO + "}").getBoolean("online"));
        assertTrue(web.error("SolarisHub", "ping", MINI + "}").startsWith("The hub is locked."));
        assertTrue(web.error("SolarisHub", "ping", "{hub:'0badc0ffee00',host:'10.77.0.2'}").startsWith("The hub was not found."));
        Web.wifi(false);
        assertEquals("This phone is not on Wi-Fi.", web.error("SolarisHub", "ping", PRO + "}"));
    }

    @Test
    public void sendsACodeOneToFiveTimes() throws Exception {
        Web web = new Web();
        List<byte[]> sent = home.hubs.get(0).sent;
        sent.clear();
        web.ok("SolarisHub", "send", PRO + ",code:'AQID',repeat:3}");
        assertEquals(3, sent.size());
        assertArrayEquals(new byte[] { 1, 2, 3 }, sent.get(2));
        web.ok("SolarisHub", "send", PRO + ",code:'AQID',repeat:9}");
        assertEquals(8, sent.size());
        assertEquals("That button has no code.", web.error("SolarisHub", "send", PRO + ",code:''}"));
        // A session that another phone replaced is sent again afresh; a lost reply is not, as the
        // hub ran the command.
        new Web().ok("SolarisHub", "ping", PRO + "}");
        web.ok("SolarisHub", "send", PRO + ",code:'AQID'}");
        home.hubs.get(0).lose = true;
        web.error("SolarisHub", "send", PRO + ",code:'AQID'}");
        assertEquals(10, sent.size());
    }

    @Test
    public void learnsIrAndRfButtons() throws Exception {
        Web web = new Web();
        Home.Hub pro = home.hubs.get(0), mini = home.hubs.get(1);
        mini.locked = false;
        try {
            JSONObject s = learn(web, MINI + ",kind:'ir'}");
            assertEquals("[\"tap\",\"done\"]", s.get("seen").toString());
            assertEquals(Base64.getEncoder().encodeToString(mini.code), s.getString("code"));
            s = learn(web, MINI + ",kind:'rf'}");
            assertTrue(s.getString("error").startsWith("This hub has no radio."));
        } finally {
            mini.locked = true;
        }
        JSONObject s = learn(web, PRO + ",kind:'rf'}");
        assertEquals("[\"hold\",\"release\",\"tap\",\"done\"]", s.get("seen").toString());
        assertEquals(Base64.getEncoder().encodeToString(pro.code), s.getString("code"));

        String job = web.ok("SolarisHub", "learnStart", PRO + ",kind:'ir'}").getString("job");
        web.ok("SolarisHub", "learnCancel", "{job:'" + job + "'}");
        assertEquals("That learning session has ended.", web.error("SolarisHub", "learnStatus", "{job:'" + job + "'}"));
    }

    /** Starts learning and polls until it ends; gives the last status, with the phases seen. */
    private static JSONObject learn(Web web, String options) throws Exception {
        String job = web.ok("SolarisHub", "learnStart", options).getString("job");
        JSONArray seen = new JSONArray();
        JSONObject s;
        do {
            Thread.sleep(150);
            s = web.ok("SolarisHub", "learnStatus", "{job:'" + job + "'}");
            String phase = s.getString("phase");
            if (!phase.equals("starting") && !seen.toString().contains(phase)) seen.put(phase);
        } while (!s.getString("phase").matches("done|error"));
        return s.put("seen", seen);
    }

    @Test
    public void switchesEachKindOfPlug() throws Exception {
        Web web = new Web();
        Home.Plug plug = home.plugs.get(0);
        for (String kind : new String[] { "shelly", "shelly2", "tasmota" }) {
            for (String command : new String[] { "on", "toggle", "toggle", "off" }) {
                boolean was = plug.on;
                web.ok("SolarisHub", "plug", "{host:'10.77.0.9',kind:'" + kind + "',command:'" + command + "'}");
                assertEquals(kind + " " + command, command.equals("toggle") ? !was : command.equals("on"), plug.on);
            }
        }
        assertFalse(plug.on);
    }

    @Test
    public void refusesPlugsItCannotReach() throws Exception {
        Web web = new Web();
        assertEquals("No such plug or command.", web.error("SolarisHub", "plug", "{host:'10.77.0.9',kind:'hue',command:'on'}"));
        assertEquals("No such plug or command.", web.error("SolarisHub", "plug", "{host:'10.77.0.9',kind:'shelly',command:'dim'}"));
        assertEquals("Only devices on your home network (like 192.168.x.x) are allowed.",
            web.error("SolarisHub", "plug", "{host:'8.8.8.8',kind:'shelly',command:'on'}"));
        assertEquals("The plug did not answer.", web.error("SolarisHub", "plug", "{host:'10.77.0.8',kind:'shelly',command:'on'}"));
        Web.wifi(false);
        assertEquals("This phone is not on Wi-Fi.", web.error("SolarisHub", "plug", "{host:'10.77.0.9',kind:'shelly',command:'on'}"));
    }
}
