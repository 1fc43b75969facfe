package ca.pelsara.dradatro.stubs;

import android.app.Application;

import com.dradatro.mpv.MpvSurfaceView;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl;
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for React Native's JS side, the host of DradatroMpvView, which can't run here: a
 * ReactApplicationContext whose CatalystInstance hands out an RCTEventEmitter that records the
 * events the views send to JS, and the calls with which React Native makes, updates, commands
 * and drops a view, through the manager that MainApplication's React Native host registers.
 */
public final class JsSide {
    /** One event as JS receives it. */
    public static final class Event {
        public final int viewId;
        public final String name;
        public final ReadableMap payload;

        Event(final int viewId, final String name, final ReadableMap payload) {
            this.viewId = viewId;
            this.name = name;
            this.payload = payload;
        }

        @Override
        public String toString() {
            return name + " " + payload + " (view " + viewId + ")";
        }
    }

    public final BlockingQueue<Event> events = new LinkedBlockingQueue<>();
    public final ReactApplicationContext context;
    /** The view manager that MainApplication's React Native host registers as DradatroMpvView. */
    public final ViewManager manager;

    public JsSide(final Application application) {
        context = new ReactApplicationContext(application);
        RCTEventEmitter emitter = proxy(RCTEventEmitter.class, (method, args) -> {
            // Events arrive on mpv's event thread.
            if (method.equals("receiveEvent")) events.add(new Event((int) args[0], (String) args[1], (ReadableMap) args[2]));
            return null;
        });
        ReactQueueConfigurationImpl queues = ReactQueueConfigurationImpl.create(
                ReactQueueConfigurationSpec.createDefault(), e -> { throw new RuntimeException(e); });
        context.initializeWithInstance(proxy(CatalystInstance.class, (method, args) ->
                method.equals("getJSModule") ? emitter : method.equals("getReactQueueConfiguration") ? queues : null));
        ViewManager found = null;
        for (ViewManager candidate : ((ReactApplication) application).getReactNativeHost()
                .getReactInstanceManager().getOrCreateViewManagers(context)) {
            if (candidate.getName().equals("DradatroMpvView")) found = candidate;
        }
        manager = found;
    }

    private interface Handler {
        Object call(String method, Object[] args);
    }

    private static <T> T proxy(final Class<T> type, final Handler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            Object result = handler.call(method.getName(), args);
            return result == null && method.getReturnType() == boolean.class ? Boolean.FALSE : result;
        }));
    }

    /** Makes a view with its initial props, given as name, value pairs. */
    @SuppressWarnings("unchecked")
    public MpvSurfaceView createView(final int tag, final Object... props) {
        ThemedReactContext themed = new ThemedReactContext(context, context);
        return (MpvSurfaceView) manager.createView(tag, themed, new ReactStylesDiffMap(JavaOnlyMap.of(props)), null, null);
    }

    @SuppressWarnings("unchecked")
    public void update(final MpvSurfaceView view, final Object... props) {
        manager.updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of(props)));
    }

    @SuppressWarnings("unchecked")
    public void command(final MpvSurfaceView view, final int commandId, final Object... args) {
        manager.receiveCommand(view, commandId, JavaOnlyArray.of(args));
    }

    @SuppressWarnings("unchecked")
    public void drop(final MpvSurfaceView view) {
        manager.onDropViewInstance(view);
    }

    /** The window brings the view's surface up through its SurfaceHolder callback. */
    public static void bringUpSurface(final MpvSurfaceView view) {
        view.surfaceCreated(((android.view.SurfaceView) view.getChildAt(0)).getHolder());
    }

    /** Waits for the next event of that name, passing over others; null if none comes in time. */
    public Event await(final String name, final long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        for (long left = millis; left > 0; left = end - System.currentTimeMillis()) {
            Event event = events.poll(left, TimeUnit.MILLISECONDS);
            if (event != null && event.name.equals(name)) return event;
        }
        return null;
    }
}
