/*
 * Runs one playback end to end and prints each step. uri and header come from system properties.
 * The splash's started intent is fed into MainActivity, and then JsSide creates an mpv view,
 * brings its surface up and prints the view's events until onMpvEnd or onMpvError.
 */
package ca.pelsara.dradatro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import ca.pelsara.dradatro.stubs.JsSide;

import com.dradatro.mpv.MpvSurfaceView;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: launches the app as a user does, under Robolectric, and prints what
 * happens. Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayExample {
    @Test
    public void play() throws InterruptedException {
        // With no uri property, an empty string is passed along unchanged.
        String uri = System.getProperty("uri", "");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER).putExtra("uri", uri);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("SplashActivity started " + next.getComponent().getShortClassName()
                + " with uri=" + next.getStringExtra("uri") + "; SplashActivity finishing: " + splash.isFinishing());

        // Reusing the splash's intent gives MainActivity the same extras a real launch would.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ReactRootView root = (ReactRootView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("MainActivity shows React Native's root view for \"" + root.getJSModuleName()
                + "\"; its JS engine is native and does not run here");

        // The JS side's part: one DradatroMpvView with the uri and, when given, one HTTP header.
        JsSide js = new JsSide(main.getApplication());
        String header = System.getProperty("header", "");
        // "X-Token: abc" becomes name "X-Token", with everything from the first colon cut, and
        // value "abc", with the text up to the first colon and the spaces after it cut. Without a
        // colon, both name and value are the whole text.
        JavaOnlyMap headers = header.isEmpty() ? null : JavaOnlyMap.of(header.replaceAll(":.*", ""), header.replaceAll("^[^:]*: *", ""));
        MpvSurfaceView view = js.createView(1, "uri", uri, "headers", headers);
        JsSide.bringUpSurface(view);
        // event starts null so the first pass runs. take has no timeout, so the loop ends only on
        // an end or error event.
        for (JsSide.Event event = null; event == null || !event.name.matches("onMpvEnd|onMpvError"); ) {
            event = js.events.take();
            System.out.println(event);
        }
        // Releases the view through the manager, as React Native does when the view leaves.
        js.drop(view);
    }
}
