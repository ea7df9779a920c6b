package com.calvirio.assistant.messaging

/**
 * 카카오톡 수신 메시지 1건 (알림에서 가로챈 것).
 */
data class KakaoMessage(
    val sender: String,
    val text: String,
    val timeMillis: Long
)
