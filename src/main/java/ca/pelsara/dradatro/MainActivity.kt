package ca.pelsara.dradatro

import com.facebook.react.ReactActivity

/**
 * Runs the React Native app that the JS side registers under the app's name.
 */
class MainActivity : ReactActivity() {
    override fun getMainComponentName(): String = "Dradatro"
}
