/*
 * Registers the mpv video view with React Native. The package offers no native modules and a list
 * of one MpvViewManager, made fresh on each call. The host's instance manager gathers that manager
 * with those of its other packages.
 */
package com.dradatro.mpv;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

public class MpvPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(final ReactApplicationContext reactContext) {
        // The view is driven through its props and commands only.
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(final ReactApplicationContext reactContext) {
        return Collections.singletonList(new MpvViewManager());
    }
}
