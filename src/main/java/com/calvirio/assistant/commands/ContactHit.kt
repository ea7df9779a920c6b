/*
 * Holds one contact match: a display name and its number.
 */
package com.calvirio.assistant.commands

data class ContactHit(val name: String, val phoneNumber: String)
