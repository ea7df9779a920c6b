/*
 * AssistantBrain turns each recognised utterance into a BrainEffect and keeps a BrainState between
 * calls, so a follow-up answer can fill in whatever the previous command lacked. handle branches
 * on the current state. In AwaitingCommand it parses the transcript and then runs the command,
 * cancels, or asks for a missing recipient, body or destination. In the Need states the next
 * transcript is taken as that missing piece. Every Execute or Finish resets to AwaitingCommand, so
 * each completed command leaves the next turn starting fresh.
 */
package com.calvirio.assistant.commands

/** 한 턴씩 대화를 이어가는 상태 기계. */
class AssistantBrain {

    /**
     * Only handle, reset and greeting change this, so callers can read the state but cannot set
     * it.
     */
    var state: BrainState = BrainState.AwaitingCommand
        private set

    fun reset() { state = BrainState.AwaitingCommand }

    /** 기동 시 첫 인사. */
    fun greeting(): BrainEffect.Speak {
        reset()
        return BrainEffect.Speak(GREETING, BrainState.AwaitingCommand)
    }

    fun handle(transcript: String): BrainEffect {
        // Copying the mutable property into s lets the branches smart-cast it and read intent or
        // contactName safely.
        return when (val s = state) {

            // ── 수신자를 대답으로 받는 상태 ─────────────────────────
            is BrainState.NeedContact -> {
                // The parse here checks for a cancel request and a spoken phone number; otherwise
                // the raw transcript itself is used as the recipient.
                val cmd = CommandParser.parse(transcript)
                if (cmd.intent == Intent.CANCEL) return finish("취소했습니다.")
                // Strips a trailing particle, so "엄마한테" becomes "엄마".
                val name = transcript.trim()
                    .removeSuffix("에게").removeSuffix("한테").trim()
                // An empty answer repeats the question and keeps the same NeedContact state.
                if (name.isEmpty()) {
                    BrainEffect.Speak("누구에게 보낼까요? 말씀해주세요.", s)
                } else askMessageOrExecute(s.intent, name.takeIf { cmd.phoneNumber == null }, cmd.phoneNumber)
            }

            // ── 본문 대기 ───────────────────────────────────────────
            is BrainState.NeedMessage -> {
                // Only an exact match with CANCEL_WORDS cancels; any other text becomes the
                // message body.
                if (transcript.trim() in CANCEL_WORDS) finish("취소했습니다.")
                else execute(
                    ParsedCommand(
                        intent = s.intent,
                        contactName = s.contactName,
                        phoneNumber = s.phoneNumber,
                        inlineMessage = transcript.trim(),
                    )
                )
            }

            // ── 목적지 대기 ─────────────────────────────────────────
            BrainState.NeedDestination -> {
                if (transcript.trim() in CANCEL_WORDS) finish("취소했습니다.")
                else execute(ParsedCommand(Intent.NAVIGATE, destination = transcript.trim()))
            }

            // ── 일반 명령 ───────────────────────────────────────────
            BrainState.AwaitingCommand -> {
                val cmd = CommandParser.parse(transcript)
                when (cmd.intent) {
                    Intent.CANCEL -> finish("취소했습니다.")
                    Intent.UNKNOWN -> BrainEffect.Speak(
                        "무엇을 도와드릴까요? 전화, 문자, 카톡, 길찾기, 주유소, 맛집, 전기차 충전소를 말씀해주세요.",
                        BrainState.AwaitingCommand,
                    )
                    Intent.CALL -> when {
                        // For a call, either a number or a name is enough to dial immediately.
                        cmd.phoneNumber != null -> execute(cmd)
                        cmd.contactName != null -> execute(cmd)
                        else -> {
                            state = BrainState.NeedContact(Intent.CALL)
                            BrainEffect.Speak("누구에게 전화할까요?", state)
                        }
                    }
                    Intent.SEND_SMS, Intent.SEND_KAKAO -> when {
                        // For SMS or Kakao, a missing recipient is asked first; the body is asked
                        // next only if it was not spoken inline.
                        cmd.contactName == null && cmd.phoneNumber == null -> {
                            state = BrainState.NeedContact(cmd.intent)
                            BrainEffect.Speak("누구에게 보낼까요?", state)
                        }
                        cmd.inlineMessage != null -> execute(cmd)
                        else -> askMessageOrExecute(cmd.intent, cmd.contactName, cmd.phoneNumber)
                    }
                    Intent.NAVIGATE -> if (cmd.destination == null) {
                        state = BrainState.NeedDestination
                        BrainEffect.Speak("어디로 찾아가드릴까요?", state)
                    } else execute(cmd)
                    else -> execute(cmd)
                }
            }
        }
    }

    // ────────────────────────────────────────────────────────────────
    private fun askMessageOrExecute(intent: Intent, contact: String?, phone: String?): BrainEffect {
        // 전화는 본문이 필요 없음.
        if (intent == Intent.CALL) {
            // A call needs no body, so it runs right away and resets the state instead of entering
            // NeedMessage.
            return BrainEffect.Execute(ParsedCommand(Intent.CALL, contact, phone)).also { reset() }
        }
        val next = BrainState.NeedMessage(intent, contact, phone)
        state = next
        return BrainEffect.Speak("보낼 내용을 말씀해주세요.", next)
    }

    /**
     * Resetting before returning means the next handle call parses a new command.
     */
    private fun execute(cmd: ParsedCommand): BrainEffect { reset(); return BrainEffect.Execute(cmd) }
    private fun finish(text: String): BrainEffect { reset(); return BrainEffect.Finish(text) }

    companion object {
        const val GREETING = "주인님 무엇을 도와드릴까요?"
        val CANCEL_WORDS = setOf("취소", "취소해줘", "아니야", "그만", "됐어", "아니")
    }
}
