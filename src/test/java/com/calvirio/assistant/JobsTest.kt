package com.calvirio.assistant

import android.app.role.RoleManager
import com.calvirio.assistant.stubs.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** One test a job of PROJECT.md, from MainActivity (or DialerActivity) on the device stand-in. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val out get() = Device.out.joinToString("\n")

    /** Waits for each line while the device runs: place searches go over HTTP on another thread. */
    private fun assertPrinted(vararg lines: String) = lines.forEach {
        val end = System.currentTimeMillis() + 20_000
        while (it !in out && System.currentTimeMillis() < end) Device.settle(1)
        assertTrue("$it in\n$out", it in out)
    }

    private fun allowed() = Device.boot().also {
        Device.press("필요한 권한"); Device.settle()
        Device.permissions(true); Device.settle()
    }

    private fun listening() {
        allowed()
        Device.press("듣기 시작"); Device.settle()
        Device.say("기태야"); Device.settle()
    }

    private fun say(vararg lines: String) = lines.forEach { Device.say(it); Device.settle() }

    @Test
    fun wakeWordStartsSessionAndStopButtonStops() {
        listening()
        assertPrinted("[speaks] 주인님 무엇을 도와드릴까요?")
        assertEquals("기태야 감지!", Device.screen()[0])
        Device.recreate()
        Device.press("듣기 중지"); Device.settle()
        assertEquals("멈춤", Device.screen()[0])
    }

    @Test
    fun typedCommandRunsAndBlankIsIgnored() {
        allowed()
        Device.addContact("엄마", "010-1234-5678")
        Device.type("  "); Device.press("텍스트로 명령 실행"); Device.settle()
        assertFalse(out, "[speaks]" in out)
        Device.type("엄마에게 전화해줘"); Device.press("텍스트로 명령 실행"); Device.settle()
        assertPrinted("[call placed] 01012345678", "[speaks] 전화를 겁니다.")
    }

    @Test
    fun callsContactByName() {
        listening()
        Device.addContact("엄마", "010-1234-5678")
        say("엄마에게 전화해줘")
        assertPrinted("[call placed] 01012345678")
    }

    @Test
    fun answersRingingCallAsDialer() {
        listening()
        Device.grantDialerRole()
        Device.ring("010-9999-8888")
        say("전화 받아줘")
        assertPrinted("[call answered] 010-9999-8888", "[speaks] 전화를 받습니다.")
    }

    @Test
    fun sendsSmsWithInlineBody() {
        listening()
        Device.addContact("엄마", "010-1234-5678")
        say("엄마에게 늦는다고 문자 보내줘")
        assertPrinted("[sms sent] to 01012345678: 늦는다고", "[speaks] 문자를 보냈습니다.")
    }

    @Test
    fun readsUnreadSmsFirst() {
        listening()
        Device.receiveSms("010-2222-3333", "어제 잘 들어갔어?", read = true)
        Device.receiveSms("010-4444-5555", "내일 회의 10시", read = false, date = 1000)
        say("문자 읽어줘")
        assertPrinted("[speaks] 010-4444-5555님이 보낸 메시지. 내일 회의 10시")
    }

    @Test
    fun sendsKakaoByNotificationReply() {
        listening()
        Device.addContact("민수", "010-1111-2222")
        Device.enableNotificationAccess()
        Device.postKakao("민수", "오늘 저녁 어때?")
        say("민수한테 카톡 보내줘", "좋아 7시에 보자")
        assertPrinted("[kakao reply] to 민수: 좋아 7시에 보자", "[speaks] 민수님에게 카카오톡을 보냈습니다.")
    }

    @Test
    fun readsCapturedKakaoMessages() {
        listening()
        Device.enableNotificationAccess()
        Device.postKakao("민수", "오늘 저녁 어때?")
        say("카톡 읽어줘")
        assertPrinted("[speaks] 민수님. 오늘 저녁 어때?")
    }

    @Test
    fun navigatesWithNaverMap() {
        listening()
        Device.setLocation(37.5547, 126.9707)
        Device.installMaps(kakaoMap = false, naverMap = true)
        say("서울역까지 길 안내해줘")
        assertPrinted("data=nmap://route/car?dlat=37.5547&dlng=126.9707", "package=com.nhn.android.nmap",
            "[speaks] 서울역으로 길 안내를 시작합니다.")
    }

    @Test
    fun findsNearbyGasStations() {
        listening()
        Device.setLocation(37.5547, 126.9707)
        say("근처 주유소 찾아줘")
        assertPrinted("[speaks] 주유소를 찾았습니다. 찾았습니다. 1번째, GS칼텍스 서울역주유소, 약 300미터.")
        assertFalse(out, "카페" in Device.screen()[2])
    }

    @Test
    fun findsRestaurantsByKeyword() {
        listening()
        Device.setLocation(37.5547, 126.9707)
        say("근처 짜장면 맛집 찾아줘")
        assertPrinted("[speaks] 맛집를 찾았습니다. 찾았습니다. 1번째, 서울역 중화요리 홍보각")
        assertTrue(Device.screen()[2].lines().all { "짜장" in it || "중화" in it })
    }

    @Test
    fun asksForRecipientAndBody() {
        listening()
        Device.addContact("엄마", "010-1234-5678")
        say("문자 보내줘", "엄마", "곧 도착해")
        assertPrinted("[speaks] 누구에게 보낼까요?", "[speaks] 보낼 내용을 말씀해주세요.", "[sms sent] to 01012345678: 곧 도착해")
        say("기태야", "문자 보내줘", "010 5555 6666", "늦는다고")
        assertPrinted("[sms sent] to 01055556666: 늦는다고")
        // A second silence in a row ends the session, so the wake word starts a new one.
        say("기태야", "문자 보내줘", "", "", "기태야")
        assertEquals(4, Device.out.count { it == "[speaks] 주인님 무엇을 도와드릴까요?" })
    }

    @Test
    fun settingsButtonsOpenTheirScreens() {
        val main = allowed()
        listOf("기본 전화 앱", "카톡 알림", "카톡 자동전송").forEach { Device.press(it); Device.settle() }
        assertPrinted("[permission request] RECORD_AUDIO", "[toast] 권한이 허용됐습니다.",
            "action=android.app.role.action.REQUEST_ROLE", "action=android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
            "action=android.settings.ACCESSIBILITY_SETTINGS")
        val role = generateSequence { shadowOf(main).nextStartedActivityForResult }.first { it.intent.action == RoleManager.ACTION_REQUEST_ROLE }
        assertTrue("role request started for a result", role.requestCode >= 0)
    }

    @Test
    fun dialerConfirmsTelLinkOrOpensAssistant() {
        allowed()
        Device.openTel("tel:010-7777-8888"); Device.settle()
        Device.dialog(true); Device.settle()
        Device.openTel(null); Device.settle()
        assertPrinted("[dialog] 010-7777-8888 번호로 전화를 걸까요?", "[call placed] 01077778888", "[opens] MainActivity")
    }

    @Test
    fun screenKeepsTextsAfterRecreate() {
        listening()
        Device.setLocation(37.5547, 126.9707)
        say("근처 주유소 찾아줘")
        assertPrinted("[speaks] 주유소를 찾았습니다.")
        Device.recreate()
        val (status, transcript, result) = Device.screen()
        assertEquals("기태야 감지!", status)
        assertEquals("인식: 근처 주유소 찾아줘", transcript)
        assertTrue(result, result.startsWith("• GS칼텍스 서울역주유소 300m"))
    }
}
