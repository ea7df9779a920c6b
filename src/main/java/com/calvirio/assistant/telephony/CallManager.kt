/*
 * Turns a spoken request into an outgoing call or an answered incoming call, and reports each
 * outcome as an ActionResult with a user-facing message. placeCall cleans the number and checks
 * the CALL_PHONE permission before trying Telecom, then ACTION_CALL. answerCall checks the dialer
 * role first and then asks CalvirioInCallService to answer the call it is tracking. The object holds
 * no state of its own.
 */
package com.calvirio.assistant.telephony

import android.Manifest
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.telecom.TelecomManager
import androidx.core.content.ContextCompat

/**
 * Outgoing calls and incoming call answering.
 *
 * Outgoing: if the app holds the CALL_PHONE runtime permission, the call is
 * placed via TelecomManager.placeCall. If that fails it falls back to
 * ACTION_CALL, and if even that fails it reports an error.
 *
 * Answering a ringing call is only attempted when this app is the device's
 * default phone app (ROLE_DIALER).
 */
object CallManager {

    /** True if this app currently holds the default dialer role. */
    fun isDefaultDialer(context: Context): Boolean {
        // RoleManager only exists from Android Q onward, so older devices never count as the
        // default dialer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        // A missing RoleManager gives null, and comparing with true turns that into false.
        return context.getSystemService(RoleManager::class.java)
            ?.isRoleHeld(RoleManager.ROLE_DIALER) == true
    }

    /** True if the CALL_PHONE runtime permission is granted. */
    fun hasCallPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) ==
            PackageManager.PERMISSION_GRANTED

    /** Place an outgoing call directly and report whether it was initiated. */
    fun placeCall(context: Context, phoneNumber: String): ActionResult {
        // Keeps only digits and '+', so "+82 10-1234-5678" becomes "+821012345678" and spaces,
        // dashes and letters are dropped.
        val number = phoneNumber.replace(Regex("[^0-9+]"), "")
        // Input with no digits or '+' at all, such as plain text, ends here before any permission
        // check.
        if (number.isEmpty()) return ActionResult(false, "전화번호를 알 수 없습니다.")

        if (!hasCallPermission(context)) {
            return ActionResult(false, "전화 권한이 필요합니다. 앱 설정에서 허용해주세요.")
        }

        // Any exception from placeCall, including a SecurityException, goes to the ACTION_CALL
        // fallback.
        return try {
            val uri = Uri.parse("tel:$number")
            val telecom = context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
            @Suppress("MissingPermission")
            telecom.placeCall(uri, Bundle())
            // Success means the request was handed to the system, not that the call connected.
            ActionResult(true, "전화를 겁니다.")
        } catch (e: Exception) {
            // Fall back to ACTION_CALL if Telecom placeCall fails.
            try {
                // NEW_TASK is needed because the context may not be an Activity.
                val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:$number"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                ActionResult(true, "전화를 겁니다.")
            } catch (e2: Exception) {
                // If the exception has no message, the text reads "null".
                ActionResult(false, "전화를 걸 수 없습니다: ${e2.message}")
            }
        }
    }

    /**
     * Answer the currently-ringing incoming call. Requires this app to be the
     * default dialer.
     */
    fun answerCall(context: Context): ActionResult {
        // Without the role the app does not attempt to answer at all, so the user is told to
        // answer on screen.
        if (!isDefaultDialer(context)) {
            return ActionResult(
                false,
                "이 앱이 기본 전화 앱으로 등록되어 있지 않아 음성으로 받을 수 없습니다. " +
            "전화가 오면 화면에서 받아주세요.",
            )
        }
        // False covers three cases: no tracked call, a tracked call that is no longer ringing, or
        // answer threw.
        val ok = CalvirioInCallService.answerCurrentCall()
        return if (ok) ActionResult(true, "전화를 받습니다.")
        else ActionResult(false, "현재 울리는 전화가 없습니다.")
    }
}
