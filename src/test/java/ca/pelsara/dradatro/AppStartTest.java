/*
 * Checks app start under Robolectric. SplashActivity must hand its launch extras to MainActivity
 * and finish, whether or not it is the task root. MainActivity must show a ReactRootView for
 * "Dradatro" driven by MainApplication's shared instance manager. The host's packages must yield a
 * view manager with a single seek command and six direct events.
 */
package ca.pelsara.dradatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ca.pelsara.dradatro.stubs.JsSide;

import android.content.Intent;
import android.view.ViewGroup;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactRootView;
import com.facebook.react.uimanager.ViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private SplashActivity launchSplash(final boolean taskRoot) {
        // The uri extra is what the splash must pass on unchanged.
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("uri", "file:///movie.mkv");
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launch);
        // Set on the shadow before create, so the value is in place while the activity starts.
        shadowOf(splash.get()).setIsTaskRoot(taskRoot);
        return splash.create().get();
    }

    @Test
    public void splashStartsMainActivityWithTheExtrasAndFinishes() {
        SplashActivity splash = launchSplash(false);
        Intent started = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("file:///movie.mkv", started.getStringExtra("uri"));
        assertTrue(splash.isFinishing());
        // As task root it also finishes; its started intent is not checked in that case.
        assertTrue(launchSplash(true).isFinishing());
    }

    @Test
    public void mainActivityShowsTheReactRootViewOfTheApplicationsHost() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // React's root view is the first child of the content frame.
        ReactRootView root = (ReactRootView) content.getChildAt(0);
        assertEquals("Dradatro", root.getJSModuleName());
        ReactNativeHost host = ((MainApplication) activity.getApplication()).getReactNativeHost();
        // The same instance manager shows that the activity uses the application's host and not
        // one of its own.
        assertSame(host.getReactInstanceManager(), root.getReactInstanceManager());
    }

    @Test
    public void hostPackagesGiveTheMpvViewManager() {
        // JsSide picks the manager named DradatroMpvView from those the host creates, or null if
        // none.
        ViewManager mpv = new JsSide(RuntimeEnvironment.getApplication()).manager;
        assertNotNull(mpv);
        // seek is command id 1, the id the view tests pass to receiveCommand.
        assertEquals(Map.of("seek", 1), mpv.getCommandsMap());
        Map<String, Object> events = mpv.getExportedCustomDirectEventTypeConstants();
        for (String name : new String[]{"onMpvLoad", "onMpvProgress", "onMpvBuffering", "onMpvEnd", "onMpvError", "onMpvPlayingChange"}) {
            assertEquals(Map.of("registrationName", name), events.get(name));
        }
        // Exactly six, so no event beyond the listed names is exported.
        assertEquals(6, events.size());
    }
}
