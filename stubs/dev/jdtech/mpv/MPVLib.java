package dev.jdtech.mpv;

import android.content.Context;
import android.view.Surface;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Replacement for the Android libmpv binding, which is not served: only the members that
 * MpvSurfaceView calls, handing the work to this machine's libmpv (Debian's libmpv2) through JNA.
 * One mpv core for the process; one daemon thread waits for mpv's events and calls the observers.
 * There is no audio device here, so audio goes to ao=null; video goes to vo=null in place of the
 * device's Surface.
 */
public final class MPVLib {
    public interface EventObserver {
        void eventProperty(String property);
        void eventProperty(String property, long value);
        void eventProperty(String property, boolean value);
        void eventProperty(String property, String value);
        void eventProperty(String property, double value);
        void event(int eventId);
    }

    public interface LogObserver {
        void logMessage(String prefix, int level, String text);
    }

    private interface Mpv extends Library {
        Pointer mpv_create();
        int mpv_initialize(Pointer ctx);
        int mpv_set_option_string(Pointer ctx, String name, String value);
        int mpv_set_property_string(Pointer ctx, String name, String value);
        int mpv_command(Pointer ctx, String[] args);
        int mpv_observe_property(Pointer ctx, long userdata, String name, int format);
        int mpv_request_log_messages(Pointer ctx, String minLevel);
        Pointer mpv_wait_event(Pointer ctx, double timeout);
    }

    private interface C extends Library {
        Pointer setlocale(int category, String locale);
    }

    private static final int LC_NUMERIC = 1;
    private static final int EVENT_SHUTDOWN = 1;
    private static final int EVENT_LOG_MESSAGE = 2;
    private static final int EVENT_PROPERTY_CHANGE = 22;
    private static final int FORMAT_FLAG = 3;
    private static final int FORMAT_DOUBLE = 5;

    private static final List<EventObserver> observers = new CopyOnWriteArrayList<>();
    private static final List<LogObserver> logObservers = new CopyOnWriteArrayList<>();
    private static Mpv mpv;
    private static Pointer ctx;

    private MPVLib() {
    }

    public static void create(final Context context) {
        // mpv_create refuses to run unless numbers are formatted the C way.
        Native.load(Platform.C_LIBRARY_NAME, C.class).setlocale(LC_NUMERIC, "C");
        mpv = Native.load("mpv", Mpv.class);
        ctx = mpv.mpv_create();
        if (ctx == null) throw new IllegalStateException("mpv_create failed");
        mpv.mpv_set_option_string(ctx, "ao", "null");
    }

    public static void init() {
        int code = mpv.mpv_initialize(ctx);
        if (code < 0) throw new IllegalStateException("mpv_initialize failed: " + code);
        mpv.mpv_request_log_messages(ctx, "warn");
        Thread thread = new Thread(MPVLib::eventLoop, "mpv-events");
        thread.setDaemon(true);
        thread.start();
    }

    public static int setOptionString(final String name, final String value) {
        return mpv.mpv_set_option_string(ctx, name, value);
    }

    public static int setPropertyBoolean(final String name, final boolean value) {
        return setPropertyString(name, value ? "yes" : "no");
    }

    public static int setPropertyDouble(final String name, final double value) {
        return setPropertyString(name, Double.toString(value));
    }

    public static int setPropertyString(final String name, final String value) {
        return mpv.mpv_set_property_string(ctx, name, value);
    }

    public static int command(final String[] args) {
        return mpv.mpv_command(ctx, args);
    }

    public static void observeProperty(final String name, final int format) {
        mpv.mpv_observe_property(ctx, 0, name, format);
    }

    public static void addObserver(final EventObserver observer) {
        observers.add(observer);
    }

    public static void removeObserver(final EventObserver observer) {
        observers.remove(observer);
    }

    public static void addLogObserver(final LogObserver observer) {
        logObservers.add(observer);
    }

    public static void removeLogObserver(final LogObserver observer) {
        logObservers.remove(observer);
    }

    public static void attachSurface(final Surface surface) {
        // No display here: vo=null stands in for rendering to the device's Surface.
        setPropertyString("vo", "null");
    }

    public static void detachSurface() {
        // Video already goes to vo=null, which holds no surface.
    }

    private static void eventLoop() {
        while (true) {
            // mpv_event {int id; int error; uint64 userdata; void *data}: its data is valid only
            // until the next wait, so the observers are called here, on this thread.
            Pointer event = mpv.mpv_wait_event(ctx, -1);
            int id = event.getInt(0);
            Pointer data = event.getPointer(16);
            if (id == EVENT_SHUTDOWN) return;
            if (id == EVENT_LOG_MESSAGE) {
                // {char *prefix; char *level; char *text; int log_level}
                String prefix = data.getPointer(0).getString(0);
                String text = data.getPointer(16).getString(0);
                for (LogObserver observer : logObservers) observer.logMessage(prefix, data.getInt(24), text);
            } else if (id == EVENT_PROPERTY_CHANGE) {
                // {char *name; int format; void *data}; no data means the property has no value.
                String name = data.getPointer(0).getString(0);
                int format = data.getInt(8);
                Pointer value = data.getPointer(16);
                for (EventObserver observer : observers) {
                    if (value == null) observer.eventProperty(name);
                    else if (format == FORMAT_DOUBLE) observer.eventProperty(name, value.getDouble(0));
                    else if (format == FORMAT_FLAG) observer.eventProperty(name, value.getInt(0) != 0);
                }
            } else if (id != 0) {
                for (EventObserver observer : observers) observer.event(id);
            }
        }
    }
}
