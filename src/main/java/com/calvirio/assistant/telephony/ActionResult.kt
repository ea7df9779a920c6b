package com.calvirio.assistant.telephony

/**
 * Result of a phone call action.
 */
data class ActionResult(
    val success: Boolean,
    val message: String,
)
