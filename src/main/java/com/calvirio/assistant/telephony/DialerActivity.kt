/*
 * Shows a confirmation dialog for the number taken from the launching intent's URI, and dials only
 * when the user confirms. Whether the user confirms, cancels or dismisses the dialog, the activity
 * closes.
 */
package com.calvirio.assistant.telephony

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.calvirio.assistant.ui.MainActivity

/**
 * Minimal activity that asks the user to confirm and then places the call for
 * the number in the incoming intent's data, or opens the main UI when no
 * number is given.
 */
class DialerActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val data: Uri? = intent?.data
        // For "tel:010-1234-5678" this yields "010-1234-5678", and placeCall strips the dashes
        // later.
        val number = data?.schemeSpecificPart ?: ""
        if (number.isNotBlank()) {
            AlertDialog.Builder(this)
                .setMessage("$number 번호로 전화를 걸까요?")
                .setPositiveButton("전화 걸기") { _, _ ->
                    CallManager.placeCall(this, number)
                }
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener { finish() }
                .show()
        } else {
            // No number: just open the assistant UI.
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }
}
