package com.brirovio.sessionstudio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the web layer: opens MainActivity and calls the plugins through the bridge's
 * "androidBridge" interface, as Capacitor's JavaScript does, reading each answer as it comes back.
 */
final class Web {

    final ActivityController<MainActivity> app;
    private int calls;

    Web() {
        this(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    Web(Intent open) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        wifi(true);
        app = Robolectric.buildActivity(MainActivity.class, open).setup();
    }

    /** Puts the phone on Wi-Fi, or takes it off: every network gets that transport, or none. */
    static void wifi(boolean on) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        for (Network n : cm.getAllNetworks()) {
            NetworkCapabilities c = ShadowNetworkCapabilities.newInstance();
            if (on) shadowOf(c).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(cm).setNetworkCapabilities(n, c);
        }
    }

    /** One call, as {success, data} or {success: false, error: {message}}. */
    JSONObject call(String plugin, String method, String options) throws Exception {
        return answer(send(plugin, method, options));
    }

    /** Sends a call as the web layer does; gives its callback id. */
    String send(String plugin, String method, String options) throws Exception {
        String id = "web" + ++calls;
        ((MessageHandler) shadowOf(view()).getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
            .put("type", "message").put("callbackId", id).put("pluginId", plugin)
            .put("methodName", method).put("options", new JSONObject(options)).toString());
        return id;
    }

    /** Waits for the answer to a call that was sent. */
    JSONObject answer(String id) throws Exception {
        for (long end = System.currentTimeMillis() + 120_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(view()).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
        }
        throw new AssertionError("No answer to " + id + ".");
    }

    private WebView view() { return app.get().getBridge().getWebView(); }

    /** The answer's data, failing on a rejection. */
    JSONObject ok(String plugin, String method, String options) throws Exception {
        JSONObject a = call(plugin, method, options);
        if (!a.getBoolean("success")) throw new AssertionError(a.toString());
        return a.optJSONObject("data") != null ? a.getJSONObject("data") : new JSONObject();
    }

    /** The rejection's message, failing on a success. */
    String error(String plugin, String method, String options) throws Exception {
        JSONObject a = call(plugin, method, options);
        if (a.getBoolean("success")) throw new AssertionError(a.toString());
        return a.getJSONObject("error").getString("message");
    }
}
