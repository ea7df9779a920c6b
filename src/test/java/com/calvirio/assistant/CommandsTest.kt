package com.calvirio.assistant

import com.calvirio.assistant.commands.AssistantBrain
import com.calvirio.assistant.commands.BrainEffect
import com.calvirio.assistant.commands.BrainState
import com.calvirio.assistant.commands.CommandParser
import com.calvirio.assistant.commands.Intent
import com.calvirio.assistant.commands.ParsedCommand
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CommandsTest {
    @Test
    fun parserIntentsAndTargets() {
        val sms = CommandParser.parse("엄마에게 늦는다고 문자 보내줘")
        assertEquals(Intent.SEND_SMS, sms.intent)
        assertEquals("엄마", sms.contactName)
        assertEquals("늦는다고", sms.inlineMessage)
        assertEquals(Intent.CALL, CommandParser.parse("엄마에게 전화해줘").intent)
        assertEquals(Intent.READ_SMS, CommandParser.parse("문자 읽어줘").intent)
        assertEquals(Intent.FIND_GAS_STATION, CommandParser.parse("근처 주유소 찾아줘").intent)
        assertEquals(Intent.CANCEL, CommandParser.parse("취소").intent)
        assertEquals(Intent.UNKNOWN, CommandParser.parse("   ").intent)
    }

    @Test
    fun brainAsksForMissingPartsAndCancels() {
        val brain = AssistantBrain()
        val ask = brain.handle("문자 보내줘") as BrainEffect.Speak
        assertTrue(ask.next is BrainState.NeedContact)
        assertTrue((brain.handle("엄마한테") as BrainEffect.Speak).next is BrainState.NeedMessage)
        val run = brain.handle("곧 도착해") as BrainEffect.Execute
        assertEquals(ParsedCommand(Intent.SEND_SMS, "엄마", inlineMessage = "곧 도착해"), run.command)

        brain.handle("길 안내해줘")
        assertEquals(BrainEffect.Finish("취소했습니다."), brain.handle("취소"))
        assertEquals(BrainState.AwaitingCommand, brain.state)
    }
}
