/*
 * Collects the name, group and hub server, prefilled from the "gps_buddies" preferences. On Start
 * it trims the values, checks each with Validators, saves them under the same keys and opens
 * MapActivity. Any invalid field keeps the form open and saves nothing.
 */
package com.nordadex.app

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.nordadex.app.databinding.ActivityLoginBinding

class LoginActivity : AppCompatActivity() {

    private lateinit var loginBinding: ActivityLoginBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loginBinding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(loginBinding.root)

        // The fields start with the values saved at the last Start.
        val prefs = getSharedPreferences("gps_buddies", MODE_PRIVATE)
        // An absent key gives "", so the first launch shows empty fields.
        loginBinding.etName.setText(prefs.getString("name", ""))
        loginBinding.etGroup.setText(prefs.getString("group", ""))
        loginBinding.etServer.setText(prefs.getString("server", ""))

        loginBinding.btnStart.setOnClickListener { start() }
    }

    private fun start() {
        val name   = loginBinding.etName.text.toString().trim()
        val group  = loginBinding.etGroup.text.toString().trim()
        val server = loginBinding.etServer.text.toString().trim()

        // Each field shows its own error, or none when it passes.
        val okName = Validators.isValidName(name)
        val okGroup = Validators.isValidGroup(group)
        val okServer = Validators.isValidServer(server)
        // All three checks run before the return, so every bad field is flagged at once. Setting
        // null clears an error left from an earlier press.
        loginBinding.wrapName.error = if (okName) null else getString(R.string.error_name)
        loginBinding.wrapGroup.error = if (okGroup) null else getString(R.string.error_group)
        loginBinding.wrapServer.error = if (okServer) null else getString(R.string.error_server)
        if (!okName || !okGroup || !okServer) return

        // MapActivity and LocationService read these keys.
        getSharedPreferences("gps_buddies", MODE_PRIVATE).edit()
            .putString("name", name)
            .putString("group", group)
            .putString("server", server)
            .apply()
        // apply() writes to disk later but updates the in-memory values at once, so MapActivity
        // reads the new ones. This activity isn't finished and stays beneath the map.
        startActivity(Intent(this, MapActivity::class.java))
    }
}
