/*
 * Gives React Native one host, built with the application and returned by every getReactNativeHost
 * call, so each activity shares its instance manager. onCreate sets up SoLoader before React
 * Native needs native code.
 */
package ca.pelsara.dradatro

import android.app.Application

import com.dradatro.mpv.MpvPackage
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.shell.MainReactPackage
import com.facebook.soloader.SoLoader

/**
 * The application: hosts React Native with its core package and the mpv video view.
 */
class MainApplication : Application(), ReactApplication {
    private val host = object : ReactNativeHost(this) {
        // With developer support off, React Native runs the bundled JS instead of asking a
        // development server.
        override fun getUseDeveloperSupport(): Boolean = false

        // MpvPackage adds the manager for DradatroMpvView, which the JS side finds by that name.
        override fun getPackages(): List<ReactPackage> = listOf(MainReactPackage(), MpvPackage())

        // The bundle's entry module; the root component inside it is named by the activity.
        override fun getJSMainModuleName(): String = "index"
    }

    override fun getReactNativeHost(): ReactNativeHost = host

    override fun onCreate() {
        super.onCreate()
        SoLoader.init(this, false)
    }
}
