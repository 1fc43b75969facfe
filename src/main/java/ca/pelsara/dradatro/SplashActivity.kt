package ca.pelsara.dradatro

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

/**
 * Forwards every launch to MainActivity and carries the launching intent's extras along.
 */
class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Copy the extras of the launching intent to a new intent for the MainActivity
        val mainIntent = Intent(this, MainActivity::class.java)
        mainIntent.putExtras(intent)

        // Start the main activity
        startActivity(mainIntent)

        // Finish the current activity, so that back from MainActivity leaves the app
        finish()
    }
}
