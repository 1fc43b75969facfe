/*
 * Hosts a libmpv player inside a React Native view. A SurfaceView child supplies the video
 * surface, prop setters store values and push them to the core, and core callbacks return to JS as
 * direct events. The libmpv core and its options are process-wide and set up once by the first
 * view, while each view adds its own event and log observers. A file loads only when a uri is
 * pending, the surface exists and the core is ready, so setUri and surfaceCreated both call
 * maybeLoad, and either may come first. Static owner fields decide which view may stop the file or
 * detach the surface while several views share one core.
 */
package com.dradatro.mpv;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import dev.jdtech.mpv.MPVLib;

/**
 * Implements four callback interfaces so that surface lifecycle, mpv property and event changes,
 * mpv log lines and host lifecycle all feed the same per-view state.
 */
public final class MpvSurfaceView extends FrameLayout implements SurfaceHolder.Callback, MPVLib.EventObserver, MPVLib.LogObserver, LifecycleEventListener {
    /**
     * Minimum gap between progress events: time-pos updates that arrive sooner are dropped, not
     * queued.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;
    /**
     * Process-wide flag, set once the first view has created and configured the core, so later
     * views skip setup; destroy does not reset it.
     */
    private static boolean mpvInitialized = false;
    /** The views whose surface and whose file the shared core holds now. */
    private static MpvSurfaceView surfaceOwner;
    /**
     * Set by maybeLoad to the view that issued the last loadfile. destroy sends stop only while
     * this is still that view, so tearing down an older view leaves a newer view's playback
     * running.
     */
    private static MpvSurfaceView fileOwner;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ReactContext reactContext;
    private final SurfaceView surfaceView;

    /**
     * The last uri accepted by setUri, compared there so that an equal value does not reload.
     */
    private String uri;
    /**
     * Read only inside maybeLoad, so a change applies to the next load, not to the current one.
     */
    private ReadableMap headers;
    private boolean paused = false;
    private boolean muted = false;
    private double volume = 1.0;
    private double rate = 1.0;
    /**
     * -1 means no explicit choice: mpv picks the audio track, and subtitles are off.
     */
    private int audioTrackIndex = -1;
    private int subtitleTrackIndex = -1;

    private boolean surfaceReady = false;
    /**
     * Set when a new uri arrives and cleared only when maybeLoad issues loadfile, so a uri set
     * before the surface exists is loaded later.
     */
    private boolean loadPending = false;
    /**
     * True from FILE_LOADED until the next load begins. Track setters apply at once only while it
     * is true; otherwise FILE_LOADED applies them.
     */
    private boolean fileLoaded = false;
    private boolean destroyed = false;
    /**
     * Starts true so that the first PLAYBACK_RESTART of each file emits a playing event. It is
     * then cleared, so later restarts stay silent until the next load sets it again.
     */
    private boolean pauseEmitted = true;
    /**
     * Both eof-reached and END_FILE can report the end, and this flag lets only the first of them
     * emit.
     */
    private boolean endEmitted = false;

    /**
     * Written by the duration and demuxer-cache-time property updates and read when the load and
     * progress payloads are built.
     */
    private double durationSeconds = 0;
    private double playableSeconds = 0;
    /**
     * Wall-clock time in ms of the last progress event sent, checked against PROGRESS_INTERVAL_MS.
     */
    private long lastProgressAt = 0;
    /**
     * The last error sent. emitError skips a message equal to it, so a log line that repeats
     * yields one error per load.
     */
    private String lastError = null;

    /**
     * The surface child and callbacks are registered before libmpv is touched, so a libmpv failure
     * still leaves a view that can report it through emitError.
     */
    public MpvSurfaceView(final ThemedReactContext context) {
        super(context);
        reactContext = context;
        setFocusable(false);

        surfaceView = new SurfaceView(context);
        surfaceView.setFocusable(false);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        surfaceView.getHolder().addCallback(this);
        // Registers for host lifecycle so that onHostDestroy also tears this view down.
        context.addLifecycleEventListener(this);

        try {
            // Only the first view creates, initialises and configures the core; the options set
            // here apply to every later view as well.
            if (!mpvInitialized) {
                MPVLib.create(context);
                MPVLib.init();
                MPVLib.setOptionString("vo", "gpu");
                MPVLib.setOptionString("hwdec", "mediacodec-copy");
                MPVLib.setOptionString("cache", "yes");
                MPVLib.setOptionString("cache-secs", "10");
                MPVLib.setOptionString("demuxer-max-bytes", "256MiB");
                MPVLib.setOptionString("demuxer-max-back-bytes", "128MiB");
                MPVLib.setOptionString("video-sync", "audio");
                MPVLib.setOptionString("sub-ass", "yes");
                MPVLib.setOptionString("subs-with-match-audio", "no");

                MPVLib.setOptionString("demuxer-max-bytes", "150MiB");
                MPVLib.setOptionString("demuxer-max-back-bytes", "50MiB");

                mpvInitialized = true;
            }
            // Observers are added per view, so every live view receives every core event,
            // including events for another view's file.
            MPVLib.addObserver(this);
            MPVLib.addLogObserver(this);
            // 5 = double format, 3 = flag format
            MPVLib.observeProperty("time-pos", 5);
            MPVLib.observeProperty("duration", 5);
            MPVLib.observeProperty("demuxer-cache-time", 5);
            MPVLib.observeProperty("paused-for-cache", 3);
            MPVLib.observeProperty("eof-reached", 3);
        } catch (Throwable t) {
            // Any Throwable becomes a JS error event. If it came before the flag was set,
            // mpvInitialized stays false, and the setters and maybeLoad then do nothing.
            emitError("libmpv failed to initialize: " + t.getMessage());
        }
    }

    /**
     * Marks the view destroyed first, so emit and the observer callbacks ignore anything that
     * arrives during or after teardown. Any libmpv exception raised here is swallowed.
     */
    public void destroy() {
        destroyed = true;
        // The mpv core is shared statically, so only this view's observers are detached, and its
        // file is stopped if it is still the one loaded.
        reactContext.removeLifecycleEventListener(this);
        try {
             if (mpvInitialized && fileOwner == this) MPVLib.command(new String[]{"stop"});
             MPVLib.removeObserver(this);
             MPVLib.removeLogObserver(this);
        } catch (Throwable ignored) {
        }
    }

    // ---- Props -------------------------------------------------------------

    public void setUri(final String uri) {
        // A null uri is ignored, and so is the current uri, so re-rendering with the same value
        // does not restart playback.
        if (uri == null || uri.equals(this.uri)) return;
        this.uri = uri;
        loadPending = true;
        maybeLoad();
    }

    public void setHeaders(final ReadableMap headers) {
        this.headers = headers;
    }

    /**
     * Applied at once when the core exists and again on FILE_LOADED, so a value set before the
     * file loads still takes effect.
     */
    public void setPaused(final boolean paused) {
        this.paused = paused;
        applyPause();
    }

    public void setMuted(final boolean muted) {
        this.muted = muted;
        // Sent straight to the core without waiting for a file; unlike pause and tracks, it is not
        // applied again on load.
        if (mpvInitialized) MPVLib.setPropertyBoolean("mute", muted);
    }

    public void setVolume(final double volume) {
        if (!Double.isFinite(volume)) return;
        // Clamped to 0..1 and scaled to mpv's percent volume: 0.5 becomes 50, and 1.7 becomes 1.0
        // and then 100.
        this.volume = Math.max(0.0, Math.min(1.0, volume));
        if (mpvInitialized) MPVLib.setPropertyDouble("volume", this.volume * 100.0);
    }

    public void setRate(final double rate) {
        // Non-finite or non-positive rates are dropped and the previous speed kept; 2.0 plays
        // twice as fast.
        if (!Double.isFinite(rate) || rate <= 0) return;
        this.rate = rate;
        if (mpvInitialized) MPVLib.setPropertyDouble("speed", rate);
    }

    public void setAudioTrackIndex(final int index) {
        audioTrackIndex = index;
        if (fileLoaded) applyAudioTrack();
    }

    public void setSubtitleTrackIndex(final int index) {
        subtitleTrackIndex = index;
        if (fileLoaded) applySubtitleTrack();
    }

    // JS track indices are 0-based; mpv's aid/sid are 1-based, so map index + 1.
    private void applyAudioTrack() {
        if (!mpvInitialized) return;
        // For example, audioTrackIndex 0 sets aid to 1, and -1 hands the choice back to mpv with
        // auto.
        if (audioTrackIndex < 0) {
            MPVLib.setPropertyString("aid", "auto");
        } else {
            MPVLib.setPropertyString("aid", String.valueOf(audioTrackIndex + 1));
        }
    }

    private void applySubtitleTrack() {
        if (!mpvInitialized) return;
        // Unlike audio, a negative index turns subtitles off instead of letting mpv pick.
        if (subtitleTrackIndex < 0) {
            MPVLib.setPropertyString("sid", "no");
        } else {
            MPVLib.setPropertyString("sid", String.valueOf(subtitleTrackIndex + 1));
        }
    }

    public void seek(final double seconds) {
        if (!mpvInitialized || !Double.isFinite(seconds)) return;
        // Negative targets clamp to 0, and absolute makes the value a position in seconds:
        // seek(-3) goes to the start, and seek(90) goes to 1:30.
        MPVLib.command(new String[]{"seek", String.valueOf(Math.max(0.0, seconds)), "absolute"});
    }

    // ---- Lifecycle ---------------------------------------------------------

    private void maybeLoad() {
        // Every condition must hold. When one is missing, the request stays pending, and setUri or
        // surfaceCreated tries again.
        if (!loadPending || uri == null || !surfaceReady || !mpvInitialized || destroyed) return;
        // Cleared before loading, so that a later surfaceCreated does not load the same uri again.
        loadPending = false;
        fileLoaded = false;
        // Reset per file so that end, error and playing events can fire again for the new load,
        // and so that its load and progress events carry none of the last file's values.
        endEmitted = false;
        lastError = null;
        pauseEmitted = true;
        durationSeconds = 0;
        playableSeconds = 0;
        // Claims the shared core's file for this view; destroy checks this.
        fileOwner = this;

        StringBuilder fields = new StringBuilder();
        if (headers != null) {
            ReadableMapKeySetIterator iterator = headers.keySetIterator();
            while (iterator.hasNextKey()) {
                String key = iterator.nextKey();
                // Each entry becomes one line, key, colon, space and value, ended by CR LF: two
                // entries give two such lines.
                fields.append(key).append(": ").append(headers.getString(key)).append("\r\n");
            }
        }
        // Set on every load, empty without headers, so the shared core drops the last load's.
        MPVLib.setOptionString("http-header-fields", fields.toString());
        // replace stops whatever the shared core is playing, even another view's file, and starts
        // this uri.
        MPVLib.command(new String[]{"loadfile", uri, "replace"});
    }

    private void applyPause() {
        if (!mpvInitialized) return;
        MPVLib.setPropertyBoolean("pause", paused);
    }

    private void emit(final String event, final WritableMap payload) {
        // Nothing reaches JS after destroy. Events are addressed by this view's id, and their
        // names must match those the manager exports.
        if (destroyed) return;
        reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), event, payload);
    }

    private void emitError(final String message) {
        // Null messages and repeats of the previous message are dropped; maybeLoad resets this
        // filter for each new file.
        if (message == null || message.equals(lastError)) return;
        lastError = message;
        WritableMap payload = Arguments.createMap();
        payload.putString("error", message);
        emit(MpvViewManager.EVENT_ERROR, payload);
    }

    // ---- SurfaceHolder.Callback -------------------------------------------

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        surfaceReady = true;
        // Records this view as the holder of the core's surface, which surfaceDestroyed checks. If
        // the core is not ready, nothing is attached and maybeLoad returns early.
        surfaceOwner = this;
        if (mpvInitialized) MPVLib.attachSurface(holder.getSurface());
        maybeLoad();
    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) {
        // Clearing this makes a later uri wait for the next surfaceCreated instead of loading with
        // no surface. Only the view whose surface the shared core holds detaches it.
        surfaceReady = false;
        if (mpvInitialized && surfaceOwner == this) MPVLib.detachSurface();
    }

    // ---- MPVLib.EventObserver (core thread) --------------------------------

    @Override
    public void eventProperty(final String property) {
    }

    @Override
    public void eventProperty(final String property, final long value) {
    }

    @Override
    public void eventProperty(final String property, final String value) {
    }

    @Override
    public void eventProperty(final String property, final double value) {
        // Only double-format observations arrive here, which covers time-pos, duration and
        // demuxer-cache-time.
        if (destroyed) return;
        switch (property) {
            case "time-pos":
                long now = System.currentTimeMillis();
                // Throttle example: with the last event at 1000 ms, an update at 1300 ms is
                // dropped and one at 1500 ms is sent.
                if (now - lastProgressAt < PROGRESS_INTERVAL_MS) return;
                lastProgressAt = now;
                WritableMap payload = Arguments.createMap();
                payload.putDouble("currentTime", value);
                // The latest demuxer-cache-time, which is 0 until one arrives for this file.
                payload.putDouble("playableDuration", playableSeconds);
                emit(MpvViewManager.EVENT_PROGRESS, payload);
                break;
            case "duration":
                // Stored only; it reaches JS in the load event.
                durationSeconds = value;
                break;
            case "demuxer-cache-time":
                playableSeconds = value;
                break;
        }
    }

    @Override
    public void eventProperty(final String property, final boolean value) {
        if (destroyed) return;
        // Every change is forwarded, both the start (true) and the end (false) of buffering.
        if ("paused-for-cache".equals(property)) {
            WritableMap payload = Arguments.createMap();
            payload.putBoolean("isBuffering", value);
            emit(MpvViewManager.EVENT_BUFFERING, payload);
        } else if ("eof-reached".equals(property) && value && !endEmitted) {
            endEmitted = true;
            emit(MpvViewManager.EVENT_END, Arguments.createMap());
        }
    }

    @Override
    public void event(final int eventId) {
        if (destroyed) return;
        switch (eventId) {
            case 8: // MPV_EVENT_FILE_LOADED
                fileLoaded = true;
                // Pause and track values set while the file was loading are applied now, so that
                // they take effect for this file.
                applyPause();
                applyAudioTrack();
                applySubtitleTrack();
                WritableMap load = Arguments.createMap();
                // Carries the duration observed for this file, 0 if none has arrived yet.
                load.putDouble("duration", durationSeconds);
                emit(MpvViewManager.EVENT_LOAD, load);
                break;
            case 7: // MPV_EVENT_END_FILE
                // A replaced file's END_FILE arrives after the new load has begun: only the end of
                // the file that has loaded counts.
                if (!endEmitted && fileLoaded) {
                    endEmitted = true;
                    emit(MpvViewManager.EVENT_END, Arguments.createMap());
                }
                break;
            case 21: // MPV_EVENT_PLAYBACK_RESTART
                if (pauseEmitted) {
                    pauseEmitted = false;
                    WritableMap playing = Arguments.createMap();
                    playing.putBoolean("isPlaying", true);
                    emit(MpvViewManager.EVENT_PLAYING, playing);
                }
                break;
            default:
                break;
        }
    }

    // ---- MPVLib.LogObserver -------------------------------------------------

    @Override
    public void logMessage(final String prefix, final int level, final String text) {
        // MPV log levels: "fatal" maps to 10. Report anything at "error" (20) or worse as JS-visible error.
        if (level <= 20 && text != null) {
            // Goes through emitError, so it is dropped after destroy and when it matches the last
            // error.
            emitError(prefix + ": " + text.trim());
        }
    }

    // ---- LifecycleEventListener --------------------------------------------

    @Override
    public void onHostResume() {
    }

    @Override
    public void onHostPause() {
    }

    @Override
    public void onHostDestroy() {
        // Runs the same teardown as when the manager drops the view, so destroy can run twice for
        // one view.
        destroy();
    }
}
