package com.calvirio.assistant.commands

/**
 * Where the conversation stands between turns. A turn with something missing
 * produces a question for that one missing thing.
 */
sealed interface BrainState {
    /** Fresh session. Waiting for the first command. */
    data object AwaitingCommand : BrainState

    /** We already know {intent} but not the person to address it to. */
    data class NeedContact(val intent: Intent) : BrainState

    /** We know the recipient but not the body of the message. */
    data class NeedMessage(
        val intent: Intent,
        val contactName: String?,
        val phoneNumber: String?,
    ) : BrainState

    /** Navigation with no destination. */
    data object NeedDestination : BrainState
}
