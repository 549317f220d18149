/*
 * Drives LoginActivity through Host.login. Rejected fields each show their error and open nothing.
 * Accepted ones are trimmed, saved to the "gps_buddies" preferences and open MapActivity, and a
 * fresh LoginActivity then shows the saved name.
 */
package com.nordadex.app

import android.content.Context
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Test fun startChecksTheFieldsThenSavesThemAndOpensTheMap() {
        val bad = Host.login("", "Health", "hub.example:8080")
        fun error(id: Int) = bad.findViewById<TextInputLayout>(id).error?.toString()
        assertEquals(bad.getString(R.string.error_name), error(R.id.wrapName))
        assertEquals(bad.getString(R.string.error_group), error(R.id.wrapGroup))
        assertEquals(bad.getString(R.string.error_server), error(R.id.wrapServer))
        // No intent is queued because start() returns before saving or opening the map.
        assertNull(shadowOf(bad).nextStartedActivity)

        // The spaces around rider1 check the trim: the name is stored without them.
        val good = Host.login(" rider1 ", "team1", "http://127.0.0.1:8080")
        assertNull(good.findViewById<TextInputLayout>(R.id.wrapName).error)
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("gps_buddies", Context.MODE_PRIVATE)
        assertEquals("rider1", prefs.getString("name", null))
        assertEquals("team1", prefs.getString("group", null))
        assertEquals("http://127.0.0.1:8080", prefs.getString("server", null))
        assertEquals(MapActivity::class.java.name, shadowOf(good).nextStartedActivity.component?.className)

        // The next start shows the saved values.
        val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals("rider1", again.findViewById<EditText>(R.id.etName).text.toString())
    }
}
