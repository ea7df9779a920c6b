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
    private fun parse(text: String) = CommandParser.parse(text)

    @Test
    fun parserIntentsAndTargets() {
        assertEquals(ParsedCommand(Intent.SEND_SMS, "엄마", inlineMessage = "늦는다고"), parse("엄마에게 늦는다고 문자 보내줘"))
        assertEquals(ParsedCommand(Intent.SEND_KAKAO, "민수", inlineMessage = "곧 간다고"), parse("민수한테 곧 간다고 카톡 보내줘"))
        assertEquals(ParsedCommand(Intent.CALL, "엄마"), parse("엄마에게 전화해줘"))
        assertEquals(ParsedCommand(Intent.CALL, phoneNumber = "01055556666"), parse("010-5555-6666으로 전화해줘"))
        assertEquals(Intent.ANSWER_CALL, parse("전화 받아줘").intent)
        assertEquals(Intent.READ_SMS, parse("문자 읽어줘").intent)
        assertEquals(Intent.READ_KAKAO, parse("카톡 뭐라고 왔어").intent)
        assertEquals(Intent.FIND_GAS_STATION, parse("근처 주유소 찾아줘").intent)
        assertEquals(Intent.FIND_EV_STATION, parse("전기차 충전소 알려줘").intent)
        assertEquals(ParsedCommand(Intent.NAVIGATE, destination = "서울역"), parse("서울역까지 길 안내해줘"))
        assertEquals(ParsedCommand(Intent.NAVIGATE), parse("길 안내해줘"))
    }

    @Test
    fun parserRestaurantKeywordsCancelAndUnknown() {
        assertEquals(ParsedCommand(Intent.FIND_RESTAURANT, keyword = "짜장면"), parse("근처 짜장면 맛집 찾아줘"))
        assertEquals(ParsedCommand(Intent.FIND_RESTAURANT, keyword = "한식"), parse("근처에 한식 음식점"))
        assertEquals(ParsedCommand(Intent.FIND_RESTAURANT), parse("맛집 찾아줘"))
        assertEquals(Intent.CANCEL, parse(" 그만 ").intent)
        assertEquals(Intent.SEND_SMS, parse("문자 취소").intent)
        assertEquals(Intent.UNKNOWN, parse("오늘 날씨 어때").intent)
        assertEquals(Intent.UNKNOWN, parse("   ").intent)
    }

    @Test
    fun brainAsksForMissingPartsAndCancels() {
        val brain = AssistantBrain()
        val ask = brain.handle("문자 보내줘") as BrainEffect.Speak
        assertTrue(ask.next is BrainState.NeedContact)
        assertTrue((brain.handle("엄마한테") as BrainEffect.Speak).next is BrainState.NeedMessage)
        val run = brain.handle("곧 도착해") as BrainEffect.Execute
        assertEquals(ParsedCommand(Intent.SEND_SMS, "엄마", inlineMessage = "곧 도착해"), run.command)

        assertEquals(BrainEffect.Execute(ParsedCommand(Intent.CALL, "아빠")), brain.run { handle("전화해줘"); handle("아빠") })
        assertEquals(BrainEffect.Execute(ParsedCommand(Intent.NAVIGATE, destination = "강남역")),
            brain.run { handle("길 안내해줘"); handle("강남역") })
        assertTrue(brain.handle("날씨") is BrainEffect.Speak)
        assertEquals(BrainState.AwaitingCommand, brain.state)
    }

    @Test
    fun brainCancelsInEveryFollowUp() {
        val brain = AssistantBrain()
        for (start in listOf(listOf("카톡 보내줘"), listOf("민수한테 카톡 보내줘"), listOf("길 안내해줘"), emptyList())) {
            start.forEach { brain.handle(it) }
            assertEquals(BrainEffect.Finish("취소했습니다."), brain.handle("취소"))
            assertEquals(BrainState.AwaitingCommand, brain.state)
        }
    }
}
