package com.calvirio.assistant.commands

// ─── Results of a single turn ─────────────────────────────────────────────────
sealed interface BrainEffect {
    /** Speak; [next] is the state the conversation continues in, if any. */
    data class Speak(val text: String, val next: BrainState? = null) : BrainEffect
    /** Execute a fully-specified command. */
    data class Execute(val command: ParsedCommand) : BrainEffect
    /** Session over; back to the greeting state. */
    data class Finish(val text: String) : BrainEffect
}
