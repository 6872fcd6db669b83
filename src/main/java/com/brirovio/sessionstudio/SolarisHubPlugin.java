package com.brirovio.sessionstudio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Talks to BroadLink hubs on the local Wi-Fi directly from the phone, and
 * switches smart plugs over HTTP.
 */
@CapacitorPlugin(name = "SolarisHub")
public class SolarisHubPlugin extends Plugin {

    /**
     * The pool is cached: a learn job can hold a thread for about 72 s (40 s sweep, 2 s settle, 30
     * s capture) without blocking other calls.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * Concurrent maps, since every call touches these from pool threads. Hubs and locks are keyed
     * by hub id, jobs by a random key.
     */
    private final Map<String, HubLink.Hub> hubs = new ConcurrentHashMap<>();
    private final Map<String, Object> locks = new ConcurrentHashMap<>();
    private final Map<String, Job> jobs = new ConcurrentHashMap<>();

    /**
     * HubLink.binder is static, and wifi() runs once per socket, so each packet uses the Wi-Fi
     * network present at that moment.
     */
    @Override
    public void load() {
        // Route every hub packet out over Wi-Fi alone,
        // even while the phone also holds mobile data.
        HubLink.binder = (DatagramSocket s) -> wifi().bindSocket(s);
    }

    private Network wifi() throws IOException {
        ConnectivityManager cm =
            (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The first network with Wi-Fi transport wins. With none, every hub and plug call fails
        // with this message.
        for (Network n : cm.getAllNetworks()) {
            NetworkCapabilities c = cm.getNetworkCapabilities(n);
            if (c != null && c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return n;
        }
        throw new IOException("This phone is not on Wi-Fi.");
    }

    // ── The plumbing: every call runs off the UI thread, then resolves or rejects ──

    @FunctionalInterface private interface Work { JSObject run() throws Exception; }

    /**
     * A null exception message becomes a generic text, so the web side always gets a reason.
     */
    private void go(final PluginCall call, final Work work) {
        pool.execute(() -> {
            try {
                call.resolve(work.run());
            } catch (Exception e) {
                call.reject(e.getMessage() == null ? "The hub did not answer." : e.getMessage());
            }
        });
    }

    /**
     * The authenticated hub for this id, cached. With fresh set the cache is
     * skipped and the hub is found and authenticated again.
     */
    private HubLink.Hub hub(String id, String host, boolean fresh) throws IOException {
        HubLink.Hub h = fresh ? null : hubs.get(id);
        if (h != null) return h;

        // An empty host skips to broadcast. A known host gets 1.5 s before the 3 s broadcast
        // fallback.
        if (!host.isEmpty()) h = pick(HubLink.discover(host, 1500), id);
        if (h == null) h = pick(HubLink.discover("255.255.255.255", 3000), id);
        if (h == null) throw new IOException("The hub was not found. Is this phone on the same Wi-Fi?");
        // A locked hub is neither authenticated nor cached, so each call runs discovery again.
        if (h.locked) throw new IOException("The hub is locked. Turn Device lock off in the BroadLink app.");

        HubLink.auth(h);
        hubs.put(id, h);
        return h;
    }

    private static HubLink.Hub pick(List<HubLink.Hub> found, String id) {
        for (HubLink.Hub h : found) if (h.id.equals(id)) return h;
        return null;
    }

    /**
     * There is one lock object per hub id. It is created once and never removed.
     */
    private Object lock(String id) {
        return locks.computeIfAbsent(id, k -> new Object());
    }

    /**
     * Run one exchange with the hub. The lock is per HUB: two presses at once
     * would interleave on the socket and cross each other's replies.
     */
    private interface Use<T> { T on(HubLink.Hub h) throws IOException; }

    /**
     * Only a session the hub refused triggers the retry, and a second failure propagates. The
     * retry runs under the same lock, so no other exchange gets in between.
     */
    private <T> T with(String id, String host, Use<T> use) throws IOException {
        synchronized (lock(id)) {
            try {
                return use.on(hub(id, host, false));
            } catch (IOException stale) {
                // The cached hub may be stale: drop it. Only a refused session is retried afresh;
                // after a lost reply or another error the hub may already have run the command.
                hubs.remove(id);
                if (!(stale instanceof HubLink.HubError) || !((HubLink.HubError) stale).session()) throw stale;
                return use.on(hub(id, host, true));
            }
        }
    }

    // ── discovery ──────────────────────────────────────────────────────────

    @PluginMethod
    public void discover(PluginCall call) {
        go(call, () -> {
            JSArray list = new JSArray();
            for (HubLink.Hub h : HubLink.discover("255.255.255.255", 3000)) {
                JSObject o = new JSObject();
                o.put("id", h.id);
                o.put("host", h.host);
                o.put("model", h.model);
                o.put("name", h.name != null && !h.name.isEmpty() ? h.name : h.model);
                o.put("locked", h.locked);
                o.put("rf", HubLink.rf(h.devtype));
                list.put(o);
            }
            JSObject out = new JSObject();
            out.put("hubs", list);
            return out;
        });
    }

    // ── ping ───────────────────────────────────────────────────────────────

    @PluginMethod
    public void ping(PluginCall call) {
        final String id = call.getString("hub", "");
        final String host = call.getString("host", "");
        go(call, () -> {
            // RM4 hubs take a different status command.
            with(id, host, h -> HubLink.command(h, HubLink.rm4(h.devtype) ? 0x24 : 0x01, new byte[0]));
            JSObject out = new JSObject(); out.put("online", true);
            return out;
        });
    }

    // ── send ───────────────────────────────────────────────────────────────

    @PluginMethod
    public void send(PluginCall call) {
        final String id = call.getString("hub", "");
        final String host = call.getString("host", "");
        // An empty code decodes to zero bytes, which is rejected inside the worker.
        final byte[] code = Base64.decode(call.getString("code", ""), Base64.DEFAULT);
        // Repeat is clamped to 1..5. For example, 9 sends five times and 0 sends once.
        final int times = Math.max(1, Math.min(5, call.getInt("repeat", 1)));
        go(call, () -> {
            if (code.length == 0) throw new IOException("That button has no code.");
            for (int i = 0; i < times; i++) {
                // The lock is taken per send, so other calls to this hub can run in the 250 ms
                // gaps.
                with(id, host, h -> HubLink.command(h, 0x02, code));
                if (i + 1 < times) Thread.sleep(250);
            }
            return new JSObject();
        });
    }

    // ── learn ──────────────────────────────────────────────────────────────
    //
    // Learning takes tens of seconds and reports its progress, so it runs
    // on its own thread, is polled, and can be cancelled.

    private static final class Job {
        /**
         * These fields are volatile because the learn thread writes them and learnStatus reads
         * them from other threads.
         */
        volatile String phase = "starting"; // hold | release | tap | done | error
        volatile String error = "";
        volatile String code = "";          // base64, when done
        volatile boolean cancel = false;
    }

    @PluginMethod
    public void learnStart(PluginCall call) {
        final String id = call.getString("hub", "");
        final String host = call.getString("host", "");
        final boolean ir = "ir".equals(call.getString("kind", "rf"));

        // A random key lets several jobs exist and be polled apart.
        String key = UUID.randomUUID().toString();
        Job job = new Job();
        // Only learnCancel removes a job. Finished jobs stay so their result can still be read.
        jobs.put(key, job);

        // This does not go through go(). The call resolves at once with the key, and progress is
        // read through learnStatus.
        pool.execute(() -> learn(job, id, host, ir));

        JSObject out = new JSObject();
        out.put("job", key);
        call.resolve(out);
    }

    private void learn(Job j, String id, String host, boolean ir) {
        byte[] none = new byte[0];
        try {
            // The hub lock is held for the whole job, so send and ping to this hub wait until it
            // ends.
            synchronized (lock(id)) { // one exchange with this hub at a time
                HubLink.Hub h = hub(id, host, true); // always start from a fresh session

                if (!ir && !HubLink.rf(h.devtype)) {
                    throw new IOException("This hub has no radio. Tick Infrared remote, or use an RM4 Pro.");
                }

                // There are 40 s to hold the button during the sweep. Capture then gets a fresh 30
                // s.
                long deadline = System.currentTimeMillis() + 40_000;

                if (!ir) {
                    // RF is two-step: find the signal's frequency first,
                    // then capture.
                    try { HubLink.command(h, 0x1E, none); Thread.sleep(600); } catch (IOException ignored) {}

                    HubLink.command(h, 0x19, none); // start the frequency sweep
                    j.phase = "hold";
                    boolean found = false;
                    while (System.currentTimeMillis() < deadline && !j.cancel) {
                        Thread.sleep(500);
                        byte[] r = HubLink.command(h, 0x1A, none);
                        // An empty reply or a zero first byte means no frequency yet.
                        if (r.length > 0 && r[0] != 0) { found = true; break; }
                    }
                    if (!found) {
                        HubLink.command(h, 0x1E, none); // stop the sweep
                        fail(j, j.cancel ? "Cancelled." : "Timed out: no button was held.");
                        return;
                    }
                    // Let it settle on the frequency it found, then learn it.
                    j.phase = "release";
                    // Cancel is seen only after the full 2 s wait.
                    Thread.sleep(2000);
                    if (j.cancel) { fail(j, "Cancelled."); return; }
                    j.phase = "tap";
                    HubLink.command(h, 0x1B, none);
                } else {
                    HubLink.command(h, 0x03, none); // enter IR learning
                    j.phase = "tap";
                }

                deadline = System.currentTimeMillis() + 30_000;
                while (System.currentTimeMillis() < deadline && !j.cancel) {
                    Thread.sleep(500);
                    try {
                        // A HubError means nothing is captured yet. Any other IOException ends the
                        // job through the outer catch.
                        byte[] data = HubLink.command(h, 0x04, none);
                        if (data.length == 0) continue;
                        j.code = Base64.encodeToString(data, Base64.NO_WRAP);
                        j.phase = "done";
                        return;
                    } catch (HubLink.HubError notYet) {
                        continue; // no button captured yet
                    }
                }
                fail(j, j.cancel ? "Cancelled." : "Timed out: no button was tapped.");
            }
        } catch (Exception e) {
            // Any failure drops the cached session, so the next call authenticates again.
            hubs.remove(id);
            fail(j, e.getMessage() == null ? "The hub did not answer." : e.getMessage());
        }
    }

    private static void fail(Job j, String why) {
        j.error = why;
        j.phase = "error";
    }

    @PluginMethod
    public void learnStatus(PluginCall call) {
        Job j = jobs.get(call.getString("job", ""));
        // Unknown keys and cancelled keys both reject.
        if (j == null) { call.reject("That learning session has ended."); return; }
        JSObject out = new JSObject();
        out.put("phase", j.phase);
        out.put("error", j.error);
        out.put("code", j.code);
        call.resolve(out);
    }

    @PluginMethod
    public void learnCancel(PluginCall call) {
        // The job is removed before the flag is set, so status for this key rejects at once. The
        // thread stops at its next check.
        Job j = jobs.remove(call.getString("job", ""));
        if (j != null) j.cancel = true;
        call.resolve();
    }

    // ── manual plugs ───────────────────────────────────────────────────────
    //
    // A plug switched by HTTP. The request is written by hand over a socket
    // bound to Wi-Fi. Limited to site-local addresses.

    private static String plugPath(String kind, String cmd) {
        // An unknown kind or command gives null, which is rejected inside the worker.
        switch (kind + ":" + cmd) {
            case "shelly:on": return "/relay/0?turn=on";
            case "shelly:off": return "/relay/0?turn=off";
            case "shelly:toggle": return "/relay/0?turn=toggle";
            case "shelly2:on": return "/rpc/Switch.Set?id=0&on=true";
            case "shelly2:off": return "/rpc/Switch.Set?id=0&on=false";
            case "shelly2:toggle": return "/rpc/Switch.Toggle?id=0";
            case "tasmota:on": return "/cm?cmnd=Power%20On";
            case "tasmota:off": return "/cm?cmnd=Power%20Off";
            case "tasmota:toggle": return "/cm?cmnd=Power%20Toggle";
            default: return null;
        }
    }

    @PluginMethod
    public void plug(PluginCall call) {
        final String host = call.getString("host", "");
        final String path = plugPath(call.getString("kind", ""), call.getString("command", ""));
        go(call, () -> {
            if (path == null) throw new IOException("No such plug or command.");
            // The name is resolved here, before any Wi-Fi binding, so a hostname that resolves to
            // a public address is refused.
            InetAddress to = InetAddress.getByName(host);
            // Site-local means 10/8, 172.16/12 or 192.168/16.
            if (!to.isSiteLocalAddress()) throw new IOException("Only devices on your home network (like 192.168.x.x) are allowed.");
            // Found before the try, so its "not on Wi-Fi" message passes through.
            Network net = wifi();
            try (Socket s = new Socket()) {
                net.bindSocket(s);
                // Allows 4 s to connect and 4 s per read.
                s.connect(new InetSocketAddress(to, 80), 4000);
                s.setSoTimeout(4000);
                OutputStream out = s.getOutputStream();
                // Connection: close with HTTP/1.0 means only the status line is needed.
                out.write(("GET " + path + " HTTP/1.0\r\nHost: " + host +
                    "\r\nUser-Agent: SolarisLink\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
                out.flush();
                InputStream in = s.getInputStream();
                byte[] buf = new byte[64];
                int n = in.read(buf); // the response line is enough: 2xx means it took
                String line = n > 0 ? new String(buf, 0, n, StandardCharsets.US_ASCII) : "";
                // (?s) lets ".*" run past line breaks. For example, "HTTP/1.1 200 OK\r\n..."
                // matches.
                if (!line.matches("(?s)HTTP/\\d\\.\\d 2\\d\\d.*")) {
                    throw new IOException("The plug did not answer.");
                }
            } catch (IOException e) {
                // This code's own messages pass through. Other socket errors become the generic
                // text.
                throw new IOException(e.getMessage() != null && e.getMessage().startsWith("The plug")
                    ? e.getMessage() : "The plug did not answer.");
            }
            return new JSObject();
        });
    }
}
