/*
 * Watches posted notifications, keeps only those from the chat package, and passes the title as
 * the sender and the fullest available body to the message store. On connect, the bound listener
 * publishes itself in a volatile companion field, and clears it on disconnect. The reply method
 * works through that published instance, so replies work only while the system keeps the listener
 * bound and a matching notification with an inline reply action is still showing.
 */
package com.calvirio.assistant.messaging

import android.app.Notification
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

/**
 * 카카오톡(com.kakao.talk) 알림을 가로채는 리스너입니다.
 *
 * 알림 리스너 권한이 부여되면 안드로이드가 자동으로 연결(bind)해 줍니다.
 * 들어온 카카오톡 알림의 발신자/본문을 [KakaoMessageStore]에 저장합니다.
 *
 * ⚠️ 본문을 읽으려면 사용자가 '설정 → 알림 접근 권한'에서 직접 허용해야 합니다.
 * 카카오톡 알림 내용은 기기에 그대로 두며(외부 전송 안 함) 메모리 캐시에만 둡니다.
 */
class KakaoNotificationListener : NotificationListenerService() {

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        if (sbn.packageName != KAKAO_PACKAGE) return

        val extras = sbn.notification.extras
        val sender = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
        // bigText가 있으면 더 긴(전체) 메시지, 없으면 일반 text
        val text = extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString()
            ?: extras.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty()

        // The store also rejects a blank sender, so a notification without a title is never kept
        // even when its body is present.
        if (text.isNotBlank()) {
            KakaoMessageStore.add(sender, text)
        }
    }

    override fun onListenerConnected() {
        super.onListenerConnected()
        instance = this
    }

    override fun onListenerDisconnected() {
        // Clears the field only when it still points at this object, so an older instance
        // disconnecting cannot wipe a newer connected one.
        if (instance === this) instance = null
        super.onListenerDisconnected()
    }

    /**
     * 알림의 RemoteInput 액션으로 답장을 시도합니다.
     *
     * 실패하면 false를 반환합니다.
     *
     * @param senderName 답장할 상대 이름 (빈 값이면 카카오톡의 아무 알림에나 시도)
     * @return 성공 시 true, 실패 시 false
     */
    fun replyViaNotification(senderName: String, text: String): Boolean {
        // Goes through the published instance rather than this object, because only the
        // system-bound listener can list active notifications; no connection means false.
        val listener = instance ?: return false

        val sbns = try {
            listener.activeNotifications
        } catch (e: Exception) {
            return false
        }

        for (sbn in sbns) {
            if (sbn.packageName != KAKAO_PACKAGE) continue

            val title = sbn.notification.extras
                .getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
            // A blank name matches any chat notification, so the first one that carries a reply
            // action is used.
            if (senderName.isNotBlank() && title != senderName) continue

            val actions = sbn.notification.actions ?: continue
            for (action in actions) {
                val remoteInput = action.remoteInputs?.firstOrNull() ?: continue
                // The first action with a RemoteInput in the first matching notification decides
                // the outcome; no further actions or notifications are tried after it succeeds or
                // fails.
                return try {
                    val fillIn = Intent().apply {
                        RemoteInput.addResultsToIntent(arrayOf(remoteInput), this, Bundle().apply {
                            // The reply text is stored under the input's result key in the results
                            // bundle, which addResultsToIntent puts where RemoteInput reads it.
                            putCharSequence(remoteInput.resultKey, text)
                        })
                    }
                    action.actionIntent.send(listener, 0, fillIn)
                    true
                } catch (e: Exception) {
                    false
                }
            }
        }
        return false
    }

    companion object {
        const val KAKAO_PACKAGE = "com.kakao.talk"

        /**
         * 현재 살아있는 리스너 인스턴스 (알림 리스너 권한이 부여·연결된 경우에만 값이 있음).
         * RemoteInput 답장을 보낼 때 사용.
         */
        @Volatile
        var instance: KakaoNotificationListener? = null
    }
}
