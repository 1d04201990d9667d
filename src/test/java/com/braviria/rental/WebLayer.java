package com.braviria.rental;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the web layer against the real MainActivity: messages go in through the bridge's
 * JavaScript interface, results come back as the script the bridge runs in its WebView, and the
 * document picker answers through the activity's result.
 */
final class WebLayer {
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    final Bridge bridge = activity.getBridge();
    private final Map<String, JSObject> results = new HashMap<>();
    private String lastScript;
    private int callbacks;

    String send(String pluginId, String method, JSObject options) {
        String callbackId = "cb" + ++callbacks;
        JSObject message = new JSObject();
        message.put("callbackId", callbackId);
        message.put("pluginId", pluginId);
        message.put("methodName", method);
        message.put("options", options);
        ReflectionHelpers.<MessageHandler>getField(bridge, "msgHandler").postMessage(message.toString());
        return callbackId;
    }

    /** The message the bridge sent back for the callback: success, data or error. */
    JSObject result(String callbackId) throws Exception {
        return await(() -> results.get(callbackId));
    }

    JSObject call(String pluginId, String method, JSObject options) throws Exception {
        return result(send(pluginId, method, options));
    }

    /** The create-document request that a call is waiting on. */
    IntentForResult picker() throws Exception {
        return await(() -> shadowOf(activity).peekNextStartedActivityForResult());
    }

    /** The user picks the document uri; the picker's intent is answered with its bytes collected. */
    ByteArrayOutputStream pick(Uri uri) throws Exception {
        ByteArrayOutputStream document = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(uri, document);
        answer(Activity.RESULT_OK, new Intent().setData(uri));
        return document;
    }

    void answer(int resultCode, Intent data) throws Exception {
        Intent request = picker().intent;
        shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request, resultCode, data);
    }

    static JSObject options(Object... pairs) throws JSONException {
        JSObject options = new JSObject();
        for (int i = 0; i < pairs.length; i += 2) options.put((String) pairs[i], pairs[i + 1]);
        return options;
    }

    interface Probe<T> {
        T get() throws Exception;
    }

    /** Runs the main looper until the probe answers, while the plugins' own threads work. */
    <T> T await(Probe<T> probe) throws Exception {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            runMainLooper();
            T value = probe.get();
            if (value != null) return value;
        }
        fail("no answer within 10 s");
        return null;
    }

    /** Runs the main looper a task at a time, keeping every result the bridge sends to the page. */
    private void runMainLooper() throws JSONException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (true) {
            String script = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
            if (script != null && script != lastScript) {
                lastScript = script;
                JSObject result = new JSObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
                results.put(result.getString("callbackId"), result);
            }
            if (looper.isIdle()) return;
            looper.runOneTask();
        }
    }
}
