package com.solrinix.solumea;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Calls the app's plugins as the web layer does, through MainActivity's bridge, and records what
 * comes back: each result or rejection, and each event a listener receives.
 */
final class WebLayer extends MessageHandler {

    private final MainActivity activity;
    private final Map<String, List<JSObject>> responses = new ConcurrentHashMap<>();
    private final Map<String, List<JSObject>> events = new ConcurrentHashMap<>();
    private int nextId;

    WebLayer(MainActivity activity) {
        super(activity.getBridge(), activity.getBridge().getWebView(), null);
        this.activity = activity;
    }

    @Override
    public void sendResponseMessage(PluginCall call, PluginResult success, PluginResult error) {
        try {
            JSObject r = new JSObject().put("success", error == null);
            if (error != null) r.put("error", new JSObject(error.toString()));
            if (success != null) r.put("data", new JSObject(success.toString()));
            List<JSObject> listener = events.get(call.getCallbackId());
            if (listener != null) listener.add(r.getJSObject("data"));
            else received(call.getCallbackId()).add(r);
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    private List<JSObject> received(String callbackId) {
        return responses.computeIfAbsent(callbackId, k -> new CopyOnWriteArrayList<>());
    }

    String send(String plugin, String method, JSObject options) {
        return send("cb" + (++nextId), plugin, method, options);
    }

    private String send(String id, String plugin, String method, JSObject options) {
        activity.getBridge().callPluginMethod(plugin, method, new PluginCall(this, plugin, id, method, options));
        return id;
    }

    /** Calls a method and waits for its answer: {success, data} or {success: false, error: {message, code}}. */
    JSObject call(String plugin, String method, JSObject options) {
        return answer(send(plugin, method, options));
    }

    JSObject answer(String callbackId) {
        await(() -> !received(callbackId).isEmpty());
        return received(callbackId).get(0);
    }

    JSObject call(String plugin, String method) {
        return call(plugin, method, new JSObject());
    }

    /** Adds a listener for an event; the returned list fills with the event's data. */
    List<JSObject> listen(String plugin, String event) {
        String id = "cb" + (++nextId);
        List<JSObject> received = new CopyOnWriteArrayList<>();
        events.put(id, received);
        send(id, plugin, "addListener", new JSObject().put("eventName", event));
        return received;
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    static void await(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static JSObject options(Object... pairs) {
        JSObject o = new JSObject();
        for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]);
        return o;
    }
}
