package com.calvirio.assistant.messaging

/** 최근 문자 1건. */
data class SmsMessage(
    val sender: String,
    val body: String,
    val dateMillis: Long,
    val read: Boolean
)
