/*
 * Keeps intercepted chat messages in memory, oldest first, capped at 100 so the oldest entry is
 * dropped on overflow. Every method is synchronized on the object, so adds from the notification
 * thread never interleave with reads; drainAll empties the buffer, while peekAll and unreadCount
 * leave it intact.
 */
package com.calvirio.assistant.messaging

/**
 * 카카오톡 알림에서 가로챈 메시지를 임시 보관하는 메모리 버퍼.
 *
 * [KakaoNotificationListener]가 메시지를 받아 여기에 넣습니다.
 * 메모리에만 두며 장기 저장하지 않습니다.
 */
object KakaoMessageStore {

    private val messages = ArrayDeque<KakaoMessage>()
    private const val MAX_STORED = 100

    @Synchronized
    fun add(sender: String, text: String) {
        if (sender.isBlank() || text.isBlank()) return
        // 직전 메시지와 동일(중복 알림)하면 무시
        val last = messages.lastOrNull()
        val now = System.currentTimeMillis()
        // Only the most recent entry is compared, so a repeat of its sender and text within 1000
        // ms (for example 400 ms later) counts as a duplicate notification and is dropped.
        if (last != null && last.sender == sender && last.text == text && now - last.timeMillis < 1000) return

        messages.addLast(KakaoMessage(sender, text, now))
        while (messages.size > MAX_STORED) messages.removeFirst()
    }

    /** 보관된 메시지를 모두 꺼내고 비웁니다. */
    @Synchronized
    fun drainAll(): List<KakaoMessage> {
        val result = messages.toList()
        messages.clear()
        return result
    }

    /** 보관: 메시지를 비우지 않고 조회만. */
    @Synchronized
    fun peekAll(): List<KakaoMessage> = messages.toList()

    /** 현재 보관 중인 메시지 개수(아직 안 읽은 것). */
    @Synchronized
    fun unreadCount(): Int = messages.size
}
