/*
 * Sends SMS and reads the inbox, first checking the matching runtime permission and returning a
 * failure result or an empty list instead of throwing. Sending reduces the number to digits and
 * plus signs, then uses single or multipart sending depending on how the text splits. Reading runs
 * up to two content-provider queries, unread messages first, and maps each row through a cursor
 * extension into a message.
 */
package com.calvirio.assistant.messaging

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.provider.Telephony
import android.telephony.SmsManager
import androidx.core.content.ContextCompat
import com.calvirio.assistant.telephony.ActionResult

/**
 * 단문 문자(SMS)를 보내고 읽어주는 헬퍼입니다.
 *
 * - 보내기: [android.telephony.SmsManager] 사용. SEND_SMS 권한 필요.
 * - 읽기: 수신함(Inbox)을 조회해 최근 문자를 돌려줍니다. READ_SMS 권한 필요.
 *
 * 권한은 사용자가 설정 화면에서 직접 허용해야 합니다 (자동 부여 없음).
 */
object SmsHelper {

    fun hasReadPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) ==
            PackageManager.PERMISSION_GRANTED

    fun hasSendPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * 문자를 보냅니다 (백그라운드에서 바로 발송, 사용자가 안 봐도 가능).
     * @return 성공 여부와 안내 메시지
     */
    fun sendSms(context: Context, phoneNumber: String, text: String): ActionResult {
        if (!hasSendPermission(context)) {
            return ActionResult(false, "문자 발송 권한이 필요합니다. 앱 설정에서 허용해주세요.")
        }
        return try {
            // 전화번호에서 숫자/+만 남깁니다
            val number = phoneNumber.replace(Regex("[^0-9+]"), "")
            // Falls back to the default manager when the system service lookup returns null.
            val sm = context.getSystemService(SmsManager::class.java) ?: SmsManager.getDefault()
            // 한글 등으로 70자를 넘으면 자동으로 여러 통(multipart)으로 나눠 보냅니다.
            val parts = sm.divideMessage(text)
            if (parts.size > 1) {
                sm.sendMultipartTextMessage(number, null, parts, null, null)
            } else {
                sm.sendTextMessage(number, null, text, null, null)
            }
            ActionResult(true, "문자를 보냈습니다.")
        } catch (e: Exception) {
            // Any exception during sending becomes a failure result that includes its message
            // instead of propagating.
            ActionResult(false, "문자를 보내지 못했습니다: ${e.message}")
        }
    }

    /** 최근 문자를 최대 [limit]개까지 읽어옵니다 (안 읽은 것 우선). */
    fun readRecent(context: Context, limit: Int = 5): List<SmsMessage> {
        // Without permission the result is empty, which callers cannot tell apart from an empty
        // inbox.
        if (!hasReadPermission(context)) return emptyList()

        val result = mutableListOf<SmsMessage>()
        val uri = Telephony.Sms.Inbox.CONTENT_URI
        val projection = arrayOf(
            Telephony.Sms.ADDRESS,
            Telephony.Sms.BODY,
            Telephony.Sms.DATE,
            Telephony.Sms.READ
        )

        // 1) 안 읽은 문자 우선
        context.contentResolver.query(
            uri, projection, "${Telephony.Sms.READ} = 0", null, "${Telephony.Sms.DATE} DESC"
        )?.use { c ->
            while (c.moveToNext() && result.size < limit) result.add(c.toMessage())
        }

        // 2) 안 읽은 문자가 없으면 최신 문자로 채움
        if (result.isEmpty()) {
            // This runs only when the unread query added nothing, so with limit 5 and 2 unread
            // messages just those 2 come back, without older ones to fill the rest; a limit of 0
            // yields an empty list from both passes.
            context.contentResolver.query(uri, projection, null, null, "${Telephony.Sms.DATE} DESC")
                ?.use { c -> while (c.moveToNext() && result.size < limit) result.add(c.toMessage()) }
        }
        return result
    }

    private fun Cursor.toMessage(): SmsMessage {
        // Indexes are resolved for every row, and getColumnIndexOrThrow throws if a column is
        // absent from the projection.
        val addressIdx = getColumnIndexOrThrow(Telephony.Sms.ADDRESS)
        val bodyIdx = getColumnIndexOrThrow(Telephony.Sms.BODY)
        val dateIdx = getColumnIndexOrThrow(Telephony.Sms.DATE)
        val readIdx = getColumnIndexOrThrow(Telephony.Sms.READ)
        return SmsMessage(
            sender = getString(addressIdx) ?: "",
            body = getString(bodyIdx) ?: "",
            dateMillis = getLong(dateIdx),
            read = getInt(readIdx) == 1
        )
    }
}
