package com.calvirio.assistant.commands

/** 한 발화에서 뽑아낸 의도와 슬롯. 의도가 쓰지 않는 슬롯은 null. */
data class ParsedCommand(
    val intent: Intent,
    val contactName: String? = null,
    val phoneNumber: String? = null,
    val destination: String? = null,
    val keyword: String? = null,
    val inlineMessage: String? = null,
)
