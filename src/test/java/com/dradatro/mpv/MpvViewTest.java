/*
 * Drives DradatroMpvView through JsSide's manager calls and checks two things: the events JsSide
 * records and the property values mpv reports back to an observer. Media are short WAV tones
 * written to temp files, or one served by a local HTTP server. Waits poll with timeouts instead of
 * sleeping for a fixed time. After each test, the observer leaves MPVLib's process-wide list and
 * each view still listed is dropped, so playback and observers don't carry into the next test.
 */
package com.dradatro.mpv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ca.pelsara.dradatro.stubs.JsSide;

import com.facebook.react.bridge.JavaOnlyMap;
import com.sun.net.httpserver.HttpServer;

import dev.jdtech.mpv.MPVLib;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/** DradatroMpvView as React Native joins it, playing through the real libmpv. */
@RunWith(RobolectricTestRunner.class)
public class MpvViewTest {
    private final JsSide js = new JsSide(RuntimeEnvironment.getApplication());
    /**
     * Views made by view(); dropViews drops each one still here.
     */
    private final List<MpvSurfaceView> views = new ArrayList<>();
    /** What reached mpv, read from mpv through an observer as the view reads it; "none" = no value. */
    private final Map<String, Object> mpv = new ConcurrentHashMap<>();
    /**
     * Keeps flag and double values and the no-value case, and ignores longs, strings and plain
     * events, so only properties observed as formats 3 and 5 fill the map.
     */
    private final MPVLib.EventObserver reader = new MPVLib.EventObserver() {
        public void eventProperty(String p) { mpv.put(p, "none"); }
        public void eventProperty(String p, long v) { }
        public void eventProperty(String p, boolean v) { mpv.put(p, v); }
        public void eventProperty(String p, String v) { }
        public void eventProperty(String p, double v) { mpv.put(p, v); }
        public void event(int id) { }
    };

    /**
     * Mono 8-bit signed PCM at 8000 Hz, one byte per sample, so wav(0.5) has 4000 bytes. i % 18 *
     * 7 runs from 0 to 119, inside a signed byte. The file goes away when the JVM exits.
     */
    private static String wav(final double seconds) throws Exception {
        File file = File.createTempFile("tone", ".wav");
        file.deleteOnExit();
        byte[] pcm = new byte[(int) (8000 * seconds)];
        for (int i = 0; i < pcm.length; i++) pcm[i] = (byte) (i % 18 * 7);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(8000, 8, 1, true, false), pcm.length),
                AudioFileFormat.Type.WAVE, file);
        return file.getPath();
    }

    private MpvSurfaceView view(final boolean surface, final Object... props) {
        // Tags follow the view count: the first view is 1, the second 2.
        MpvSurfaceView view = js.createView(views.size() + 1, props);
        views.add(view);
        // Left false, the surface stays down until the test brings it up itself.
        if (surface) JsSide.bringUpSurface(view);
        return view;
    }

    private void read(final String... names) {
        MPVLib.addObserver(reader);
        // pause and mute are observed as flags (3) and the rest as doubles (5), the two formats
        // reader stores.
        for (String name : names) MPVLib.observeProperty(name, name.equals("pause") || name.equals("mute") ? 3 : 5);
    }

    private void expect(final String name, final Object value) throws InterruptedException {
        // Up to 100 polls 20 ms apart, about two seconds, then the assert reports the last value
        // seen.
        for (int i = 0; i < 100 && !same(value, mpv.get(name)); i++) Thread.sleep(20);
        assertTrue(name + " is " + mpv.get(name), same(value, mpv.get(name)));
    }

    private static boolean same(final Object expected, final Object actual) {
        // Doubles match within 1e-6, and other values by equals on the expected side, so a missing
        // actual fails and expected must not be null.
        return expected instanceof Double && actual instanceof Double
                ? Math.abs((Double) expected - (Double) actual) < 1e-6 : expected.equals(actual);
    }

    @After
    public void dropViews() {
        // MPVLib's observer list is shared by the whole process, so each test takes its reader
        // out.
        MPVLib.removeObserver(reader);
        for (MpvSurfaceView view : views) js.drop(view);
    }

    @Test
    public void playsToTheEndOnceTheSurfaceIsUpAndReloadsOnlyForANewUri() throws Exception {
        String file = wav(0.5);
        MpvSurfaceView view = view(false, "uri", file);
        // While the surface is down, no load comes within 500 ms.
        assertNull(js.await("onMpvLoad", 500));
        JsSide.bringUpSurface(view);
        assertNotNull(js.await("onMpvLoad", 3000));
        assertNotNull(js.await("onMpvEnd", 3000));
        // Setting the same uri again and then null must not reload: no load within 700 ms.
        js.update(view, "uri", file);
        js.update(view, "uri", null);
        assertNull(js.await("onMpvLoad", 700));
    }

    @Test
    public void sendsHeadersToTheHttpServerFromTheNextLoadUntilRemoved() throws Exception {
        byte[] body = Files.readAllBytes(new File(wav(0.3)).toPath());
        List<String> tokens = new CopyOnWriteArrayList<>();
        // Port 0 takes any free port. Each request records its X-Token, or null when it is
        // missing.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            tokens.add(exchange.getRequestHeaders().getFirst("X-Token"));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.wav";
            MpvSurfaceView view = view(true, "uri", url, "headers", JavaOnlyMap.of("X-Token", "one"));
            assertNotNull(js.await("onMpvLoad", 3000));
            // Changing only the headers sends no request; they apply from the next uri.
            js.update(view, "headers", JavaOnlyMap.of("X-Token", "two"));
            js.update(view, "uri", url + "?again");
            assertNotNull(js.await("onMpvLoad", 3000));
            assertEquals("one", tokens.get(0));
            assertEquals("two", tokens.get(tokens.size() - 1));
            // Removing the headers in the same update as a new uri makes that request go out
            // without X-Token.
            js.update(view, "headers", null, "uri", url + "?plain");
            assertNotNull(js.await("onMpvLoad", 3000));
            assertNull(tokens.get(tokens.size() - 1));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void propsReachMpvScaledAndCheckedAndRemovingThemRestoresDefaults() throws Exception {
        // volume 0.35 reaches mpv as 35.0, scaled by 100.
        MpvSurfaceView view = view(false, "paused", true, "muted", true, "volume", 0.35, "rate", 1.5);
        read("pause", "mute", "volume", "speed");
        expect("pause", true);
        expect("mute", true);
        expect("volume", 35.0);
        expect("speed", 1.5);
        // After volume 7.0 and then NaN, mpv reads 100; after -2.0 it reads 0. Rates 0, -1 and NaN
        // leave speed at 1.5.
        js.update(view, "volume", 7.0, "rate", 0.0);
        js.update(view, "volume", Double.NaN, "rate", -1.0);
        js.update(view, "rate", Double.NaN);
        expect("volume", 100.0);
        js.update(view, "volume", -2.0);
        expect("volume", 0.0);
        assertEquals(1.5, mpv.get("speed"));
        // Null props bring back pause no, mute no, volume 100 and speed 1.
        js.update(view, "paused", null, "muted", null, "volume", null, "rate", null);
        expect("pause", false);
        expect("mute", false);
        expect("volume", 100.0);
        expect("speed", 1.0);
    }

    @Test
    public void trackIndicesReachMpvAsAidAndSidOnceTheFileHasLoaded() throws Exception {
        read("options/aid", "options/sid");
        String file = wav(3);
        // Two subtitle files that mpv loads beside the file: sid 1 and 2.
        for (String language : new String[]{"en", "de"}) {
            Files.writeString(new File(file.replace(".wav", "." + language + ".srt")).toPath(), "1\n00:00:00,000 --> 00:00:02,000\nHi\n");
        }
        // Indices 0 and 1 become aid 1 and sid 2, since mpv numbers tracks from 1.
        MpvSurfaceView view = view(false, "uri", file, "paused", true, "audioTrackIndex", 0, "subtitleTrackIndex", 1);
        Thread.sleep(300);
        // Before the surface is up and the file loaded, sid has not become 2.
        assertNotEquals(2.0, mpv.get("options/sid"));
        JsSide.bringUpSurface(view);
        assertNotNull(js.await("onMpvLoad", 3000));
        expect("options/aid", 1.0);
        expect("options/sid", 2.0);
        js.update(view, "audioTrackIndex", null, "subtitleTrackIndex", null);
        // "auto" and "no" are not numbers.
        expect("options/aid", "none");
        expect("options/sid", "none");
    }

    @Test
    public void seekMovesThePositionAndIgnoresBadTargetsAndOtherCommands() throws Exception {
        MpvSurfaceView view = view(true, "uri", wav(10), "paused", true);
        assertNotNull(js.await("onMpvLoad", 3000));
        read("time-pos");
        // Command 1 seeks to a target in seconds.
        js.command(view, 1, 6.0);
        expect("time-pos", 6.0);
        // A NaN target, the unknown command id 2 and a seek with no argument all leave the
        // position alone; the sleep gives them time to act before the check.
        js.command(view, 1, Double.NaN);
        js.command(view, 2, 1.0);
        js.command(view, 1);
        Thread.sleep(300);
        expect("time-pos", 6.0);
        // A negative target lands at 0.
        js.command(view, 1, -4.0);
        expect("time-pos", 0.0);
    }

    @Test
    public void emitsLoadPlayingProgressAndOneEndPerLoad() throws Exception {
        MpvSurfaceView view = view(true, "uri", wav(5));
        assertEquals(0.0, js.await("onMpvLoad", 3000).payload.getDouble("duration"), 0);
        assertTrue(js.await("onMpvPlayingChange", 3000).payload.getBoolean("isPlaying"));
        double last = -1;
        long lastAt = 0;
        // Three progress events, at least 400 ms apart and each later in the file than the one
        // before; lastAt starts at 0, so the first gap check always passes.
        for (int i = 0; i < 3; i++) {
            JsSide.Event progress = js.await("onMpvProgress", 3000);
            assertTrue(System.currentTimeMillis() - lastAt >= 400);
            lastAt = System.currentTimeMillis();
            assertTrue(progress.payload.getDouble("currentTime") > last);
            last = progress.payload.getDouble("currentTime");
        }
        // Swaps the file mid-play, then gathers events until 1.5 s go by with none.
        js.update(view, "uri", wav(0.5));
        List<String> names = new ArrayList<>();
        for (JsSide.Event event; (event = js.events.poll(1500, TimeUnit.MILLISECONDS)) != null; ) {
            names.add(event.name);
            // Not the replaced file's duration.
            if (event.name.equals("onMpvLoad")) assertNotEquals(5.0, event.payload.getDouble("duration"), 0);
        }
        // A load comes before the end, and there is a single end.
        assertTrue(names.toString(), names.indexOf("onMpvLoad") >= 0 && names.indexOf("onMpvLoad") < names.indexOf("onMpvEnd"));
        assertEquals(names.indexOf("onMpvEnd"), names.lastIndexOf("onMpvEnd"));
    }

    @Test
    public void reportsErrorsOnceUntilTheNextLoad() throws Exception {
        MpvSurfaceView view = view(true, "uri", "/nonexistent/missing.wav");
        assertNotNull(js.await("onMpvError", 3000).payload.getString("error"));
        // Lets the error from the failed load settle before counting.
        Thread.sleep(300);
        js.events.clear();
        view.logMessage("demo", 20, "broken");
        view.logMessage("demo", 20, "broken");
        view.logMessage("demo", 30, "only a warning");
        // Two level-20 messages and one at level 30 give a single event.
        assertEquals(1, js.events.size());
        js.update(view, "uri", wav(0.3));
        assertNotNull(js.await("onMpvLoad", 3000));
        // After a new load, an error is reported again.
        view.logMessage("demo", 20, "broken");
        assertNotNull(js.await("onMpvError", 500));
    }

    @Test
    public void stopsTheFileAndSendsNothingAfterTheViewIsDroppedOrTheHostDestroyed() throws Exception {
        MpvSurfaceView dropped = view(true, "uri", wav(10));
        assertNotNull(js.await("onMpvLoad", 3000));
        read("time-pos");
        js.drop(dropped);
        // Removed from the list so that dropViews does not drop it a second time.
        views.remove(dropped);
        js.events.clear();
        assertNull(js.events.poll(1000, TimeUnit.MILLISECONDS));
        // time-pos losing its value shows the file was stopped.
        expect("time-pos", "none");
        view(true, "uri", wav(3));
        assertNotNull(js.await("onMpvLoad", 3000));
        // Destroying the host must silence the view that is still playing.
        js.context.onHostDestroy();
        js.events.clear();
        assertNull(js.events.poll(1000, TimeUnit.MILLISECONDS));
    }
}
