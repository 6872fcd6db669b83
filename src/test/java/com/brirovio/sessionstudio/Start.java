package com.brirovio.sessionstudio;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Home;

/**
 * The start, and the only code that plays the web layer: opens the app inside the home-network
 * stand-in with the devices that -Dhome describes (stubs/home.txt unless named), sends each call
 * of the file that -Dcalls names (a line: plugin, method, JSON options) and prints its answer.
 * "$job" in options is the job key of the last answer that had one; a line ending in
 * "until PHASE" is sent again every half second until its answer reaches that phase or "error".
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        try (Home home = Home.start(Paths.get(System.getProperty("home", "stubs/home.txt")))) {
            Web web = new Web();
            String job = "";
            for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
                String[] call = line.trim().split("\\s+", 3);
                if (call.length < 2 || call[0].startsWith("#")) continue;
                String[] options = (call.length > 2 ? call[2] : "{}").split("\\s+until\\s+");
                boolean again;
                do {
                    JSONObject answer = web.call(call[0], call[1], options[0].replace("$job", job));
                    JSONObject data = answer.optJSONObject("data");
                    System.out.println(call[0] + "." + call[1] + " -> "
                        + (answer.getBoolean("success") ? data : "rejected: " + answer.getJSONObject("error").get("message")));
                    job = data != null ? data.optString("job", job) : job;
                    String phase = data != null ? data.optString("phase", "error") : "error";
                    again = options.length > 1 && !phase.matches(options[1] + "|error");
                    if (again) Thread.sleep(500);
                } while (again);
            }
        }
    }
}
