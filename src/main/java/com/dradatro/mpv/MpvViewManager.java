/*
 * Exposes MpvSurfaceView to React Native under REACT_CLASS. Each ReactProp setter forwards one JS
 * prop to the view, receiveCommand maps the seek command to view.seek, and the exported event map
 * lets JS subscribe to the events the view emits. For the props with declared defaults, those
 * defaults equal the view's own initial field values, so a removed prop returns to the state a new
 * view starts with.
 */
package com.dradatro.mpv;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

public class MpvViewManager extends SimpleViewManager<MpvSurfaceView> {
    /**
     * The component name returned by getName, which JS uses to find this view.
     */
    public static final String REACT_CLASS = "DradatroMpvView";

    /**
     * Each name serves both as the event the view emits and as its registration name in the
     * exported map, so each JS handler prop has the same name as its event.
     */
    public static final String EVENT_LOAD = "onMpvLoad";
    public static final String EVENT_PROGRESS = "onMpvProgress";
    public static final String EVENT_BUFFERING = "onMpvBuffering";
    public static final String EVENT_END = "onMpvEnd";
    public static final String EVENT_ERROR = "onMpvError";
    public static final String EVENT_PLAYING = "onMpvPlayingChange";

    /**
     * The numeric id JS sends for seek; getCommandsMap and receiveCommand must agree on it.
     */
    private static final int COMMAND_SEEK = 1;

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected MpvSurfaceView createViewInstance(final ThemedReactContext reactContext) {
        return new MpvSurfaceView(reactContext);
    }

    /**
     * No default: the view ignores a null uri, so clearing the prop keeps the current file.
     */
    @ReactProp(name = "uri")
    public void setUri(final MpvSurfaceView view, final String uri) {
        view.setUri(uri);
    }

    /**
     * Takes effect only at the next uri change, because the view reads headers when it loads.
     */
    @ReactProp(name = "headers")
    public void setHeaders(final MpvSurfaceView view, final ReadableMap headers) {
        view.setHeaders(headers);
    }

    @ReactProp(name = "paused", defaultBoolean = false)
    public void setPaused(final MpvSurfaceView view, final boolean paused) {
        view.setPaused(paused);
    }

    @ReactProp(name = "muted", defaultBoolean = false)
    public void setMuted(final MpvSurfaceView view, final boolean muted) {
        view.setMuted(muted);
    }

    @ReactProp(name = "volume", defaultDouble = 1.0)
    public void setVolume(final MpvSurfaceView view, final double volume) {
        view.setVolume(volume);
    }

    @ReactProp(name = "rate", defaultDouble = 1.0)
    public void setRate(final MpvSurfaceView view, final double rate) {
        view.setRate(rate);
    }

    @ReactProp(name = "audioTrackIndex", defaultInt = -1)
    public void setAudioTrackIndex(final MpvSurfaceView view, final int index) {
        view.setAudioTrackIndex(index);
    }

    @ReactProp(name = "subtitleTrackIndex", defaultInt = -1)
    public void setSubtitleTrackIndex(final MpvSurfaceView view, final int index) {
        view.setSubtitleTrackIndex(index);
    }

    @Override
    public void receiveCommand(final MpvSurfaceView view, final int commandId, final ReadableArray args) {
        // Unknown ids and a seek with no argument are ignored; only the first argument, the target
        // in seconds, is read.
        if (commandId == COMMAND_SEEK && args != null && args.size() > 0) {
            view.seek(args.getDouble(0));
        }
    }

    @Override
    public Map<String, Integer> getCommandsMap() {
        return MapBuilder.of("seek", COMMAND_SEEK);
    }

    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        // Registered as direct events, so each one goes only to the view that sent it, under a
        // handler prop of the same name.
        return MapBuilder.<String, Object>of(
                EVENT_LOAD, MapBuilder.of("registrationName", EVENT_LOAD),
                EVENT_PROGRESS, MapBuilder.of("registrationName", EVENT_PROGRESS),
                EVENT_BUFFERING, MapBuilder.of("registrationName", EVENT_BUFFERING),
                EVENT_END, MapBuilder.of("registrationName", EVENT_END),
                EVENT_ERROR, MapBuilder.of("registrationName", EVENT_ERROR),
                EVENT_PLAYING, MapBuilder.of("registrationName", EVENT_PLAYING));
    }

    @Override
    public void onDropViewInstance(final MpvSurfaceView view) {
        // Stops this view's file if it still owns the core, and detaches its observers, before the
        // framework releases the view.
        view.destroy();
        super.onDropViewInstance(view);
    }
}
