package ca.pelsara.dradatro.stubs;

import android.content.Context;

import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in, under Robolectric, for SoLoader, which loads React Native's native libraries on a
 * device: init does nothing, as there are none here.
 */
@Implements(SoLoader.class)
public class ShadowSoLoader {
    @Implementation
    protected static void init(final Context context, final boolean nativeExopackage) {
    }
}
