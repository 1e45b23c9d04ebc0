/*
 * Capacitor plugin that lets the web layer force voice-communication audio onto the built-in
 * speaker or release it. setSpeaker records the request in wantSpeaker, then on the main thread
 * enters communication mode, takes transient focus and applies the route through forceSpeaker. A
 * one-second poller and, on Android S and later, a communication-device listener keep re-applying
 * the route while wantSpeaker stays true. Disabling tears these down in reverse and returns to
 * normal mode. Poller, listener and focus fields are only touched on the main thread.
 */
package com.solrinix.solumea;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AudioRoute")
public class AudioRoutePlugin extends Plugin {

    private static final String TAG = "AudioRoute";
    private static final long POLL_MS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Written on the plugin call thread but read by the poller and listener on the main thread,
     * hence volatile; it is the stop signal both re-assert paths check.
     */
    private volatile boolean wantSpeaker = false;
    private Runnable poller;
    /**
     * Kept as Object and cast back when unregistering; non-null means a listener is registered,
     * which blocks duplicate registration.
     */
    private Object commListener;
    private AudioFocusRequest focusRequest;

    @PluginMethod
    public void setSpeaker(PluginCall call) {
        // A missing "enabled" option counts as true.
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", true));
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if (am == null) { call.reject("AudioManager unavailable"); return; }
        // Set before the main-thread work is queued, so an already scheduled re-assert sees a
        // disable at once.
        wantSpeaker = enabled;
        runOnMain(() -> {
            JSObject info = new JSObject();
            info.put("requested", enabled);
            info.put("sdk", Build.VERSION.SDK_INT);
            // Failures are reported through an "error" key and the call still resolves; it rejects
            // only when AudioManager is missing.
            try {
                if (enabled) {
                    am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    requestFocus(am);
                    registerCommListener(am);
                    boolean ok = forceSpeaker(am);
                    info.put("applied", ok);
                    startPoller(am);
                } else {
                    stopPoller();
                    unregisterCommListener(am);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        am.clearCommunicationDevice();
                    } else {
                        am.setSpeakerphoneOn(false);
                    }
                    abandonFocus(am);
                    am.setMode(AudioManager.MODE_NORMAL);
                }
                // Read back after either branch so the caller sees the actual resulting state, not
                // just the request.
                info.put("mode", am.getMode());
                info.put("speakerphoneOn", am.isSpeakerphoneOn());
                info.put("commDeviceType", currentCommType(am));
                Log.i(TAG, "setSpeaker(" + enabled + ") -> " + info.toString());
            } catch (Exception e) {
                Log.w(TAG, "setSpeaker(" + enabled + ") failed", e);
                info.put("error", String.valueOf(e.getMessage()));
            }
            call.resolve(info);
        });
    }

    /** Apply the speaker route; returns true if observably applied. */
    private boolean forceSpeaker(AudioManager am) {
        try {
            // Make sure we're still in comm mode.
            if (am.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
                am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Log what's available, then force built-in speaker.
                StringBuilder avail = new StringBuilder();
                AudioDeviceInfo chosen = null;
                // If several built-in speakers are listed, the last one wins.
                for (AudioDeviceInfo d : am.getAvailableCommunicationDevices()) {
                    avail.append(d.getType()).append(",");
                    if (d.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                        chosen = d;
                    }
                }
                Log.i(TAG, "availableCommDeviceTypes=[" + avail + "]");
                if (chosen != null) {
                    boolean ret = am.setCommunicationDevice(chosen);
                    int after = currentCommType(am);
                    Log.i(TAG, "setCommunicationDevice(BUILTIN_SPEAKER=" + chosen.getType()
                            + ") returned " + ret + "; now=" + after);
                    // Returns the call's own result; the re-read type is only logged.
                    return ret;
                }
                Log.w(TAG, "no BUILTIN_SPEAKER in comm devices; falling back to setSpeakerphoneOn(true)");
                am.setSpeakerphoneOn(true);
                return am.isSpeakerphoneOn();
            } else {
                am.setSpeakerphoneOn(true);
                boolean on = am.isSpeakerphoneOn();
                Log.i(TAG, "setSpeakerphoneOn(true); isSpeakerphoneOn=" + on);
                return on;
            }
        } catch (Exception e) {
            Log.w(TAG, "forceSpeaker failed", e);
            return false;
        }
    }

    private void startPoller(AudioManager am) {
        // Cancels any earlier chain so repeated enables never run two pollers.
        stopPoller();
        poller = new Runnable() {
            @Override
            public void run() {
                // Returning without reposting ends the chain.
                if (!wantSpeaker) return; // stopPoller cancels, but be safe
                int t = currentCommType(am);
                // Below S currentCommType is always -1, so drift is true on every tick and the
                // route is re-applied each second.
                boolean drifted = (t != AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) || !am.isSpeakerphoneOn();
                if (drifted) {
                    Log.i(TAG, "poll re-assert (route drifted; commType=" + t + ", speakerphoneOn=" + am.isSpeakerphoneOn() + ")");
                    forceSpeaker(am);
                }
                // Reposts whether or not it drifted, so checking continues until disabled.
                handler.postDelayed(this, POLL_MS);
            }
        };
        // First check after 300 ms, then every POLL_MS.
        handler.postDelayed(poller, 300);
    }

    private void stopPoller() {
        if (poller != null) { handler.removeCallbacks(poller); poller = null; }
    }

    private void registerCommListener(AudioManager am) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || commListener != null) return;
        try {
            AudioManager.OnCommunicationDeviceChangedListener l = dev -> {
                // A null device is treated as type -1, which counts as drift.
                int t = (dev != null) ? dev.getType() : -1;
                Log.i(TAG, "communicationDeviceChanged -> type=" + t);
                if (wantSpeaker && t != AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                    // Re-asserts 150 ms later and re-checks wantSpeaker then, so a disable in
                    // between cancels it.
                    handler.postDelayed(() -> {
                        if (wantSpeaker) { Log.i(TAG, "listener re-assert"); forceSpeaker(am); }
                    }, 150);
                }
            };
            // Callbacks run on the main executor, keeping forceSpeaker on the main thread.
            am.addOnCommunicationDeviceChangedListener(getContext().getMainExecutor(), l);
            commListener = l;
        } catch (Exception e) {
            Log.w(TAG, "registerCommListener failed", e);
        }
    }

    private void unregisterCommListener(AudioManager am) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || commListener == null) return;
        try {
            am.removeOnCommunicationDeviceChangedListener((AudioManager.OnCommunicationDeviceChangedListener) commListener);
        } catch (Exception e) {
            Log.w(TAG, "unregisterCommListener failed", e);
        } finally {
            // Cleared even if removal throws, so a later enable can register again.
            commListener = null;
        }
    }

    private void requestFocus(AudioManager am) {
        try {
            // Below O no focus is requested and focusRequest is left as it was.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes attrs = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build();
                // Transient gain suits a call-like session that later gives focus back.
                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(attrs)
                        .build();
                am.requestAudioFocus(focusRequest);
            }
        } catch (Exception e) {
            Log.w(TAG, "requestFocus failed", e);
        }
    }

    private void abandonFocus(AudioManager am) {
        try {
            if (focusRequest != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                am.abandonAudioFocusRequest(focusRequest);
                // Cleared only after a successful abandon; on failure the request stays stored.
                focusRequest = null;
            }
        } catch (Exception e) {
            Log.w(TAG, "abandonFocus failed", e);
        }
    }

    /**
     * Returns -1 below S, when no communication device is set, or on any exception.
     */
    private int currentCommType(AudioManager am) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                AudioDeviceInfo d = am.getCommunicationDevice();
                return d != null ? d.getType() : -1;
            }
        } catch (Exception ignore) {}
        return -1;
    }

    private void runOnMain(Runnable r) {
        // Runs inline when already on the main looper, otherwise posts to it, so AudioManager
        // calls and field updates happen on one thread.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else handler.post(r);
    }
}
