package com.calvirio.assistant

import android.app.Notification
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import com.calvirio.assistant.kakao.KakaoAccessibilityService
import com.calvirio.assistant.location.KakaoPlaces
import com.calvirio.assistant.location.NavigationIntents
import com.calvirio.assistant.location.Place
import com.calvirio.assistant.messaging.KakaoMessageStore
import com.calvirio.assistant.messaging.SmsHelper
import com.calvirio.assistant.stubs.Device
import com.calvirio.assistant.telephony.CallManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The rules the jobs rest on, each part through its own entry points on the device stand-in. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val seoulStation get() = Device.setLocation(37.5547, 126.9707).let { Device.location!! }

    @Before
    fun boot() {
        Device.boot()
    }

    private fun places(result: KakaoPlaces.Result) = (result as KakaoPlaces.Result.Success).places

    @Test
    fun placeSearchSortsFiltersAndFallsBackToLotAddress() = runBlocking {
        val gas = places(KakaoPlaces.searchGasOrEv(seoulStation, evOnly = false))
        assertTrue(gas.zipWithNext().all { (a, b) -> a.distanceMeters!! <= b.distanceMeters!! })
        assertTrue(gas.any { it.name.contains("주유·충전") })
        assertTrue(gas.none { it.name.contains("충전") && !it.name.contains("주유") })
        val ev = places(KakaoPlaces.searchGasOrEv(seoulStation, evOnly = true))
        assertTrue(ev.isNotEmpty() && ev.all { "충전" in it.name || "전기" in it.name || "EV" in it.name.uppercase() })

        val noodles = places(KakaoPlaces.searchKeyword("짜장면", seoulStation))
        assertEquals("서울 중구 만리동1가 35", noodles.first { it.name == "만리동 짜장" }.roadAddress)
        assertTrue(places(KakaoPlaces.searchKeyword("짜장면", null)).all { it.distanceMeters == null })
    }

    @Test
    fun describeWordsDistancesAndEmptyList() {
        fun place(name: String, metres: Int?) = Place(name, "", "", 0.0, 0.0, metres)
        assertEquals("주변에서 찾지 못했습니다.", KakaoPlaces.describe(emptyList()))
        assertEquals("찾았습니다. 1번째, A, 약 999미터. 2번째, B, 약 1.5킬로미터. 3번째, C. 자세한 위치는 화면에 표시했습니다.",
            KakaoPlaces.describe(listOf(place("A", 999), place("B", 1500), place("C", null), place("D", 10))))
    }

    @Test
    fun choosesAmongSeveralContacts() {
        listOf("김민수" to "010-1111-1111", "박민수" to "010-2222-2222", "이민수" to "010-3333-3333")
            .forEach { (name, number) -> Device.addContact(name, number) }
        Device.press("필요한 권한"); Device.settle(); Device.permissions(true)
        Device.press("듣기 시작"); Device.settle()
        for (pick in listOf("박민수", "세 번째", "두 번째", "")) {
            listOf("기태야", "민수한테 전화해줘", pick).forEach { Device.say(it); Device.settle() }
        }
        val calls = Device.out.filter { it.startsWith("[call placed]") }.map { it.substringAfter("] ") }
        assertEquals(listOf("01022222222", "01033333333", "01022222222", "01011111111"), calls)
    }

    @Test
    fun readsUnreadSmsNewestFirstWithinLimit() {
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_SMS)
        Device.receiveSms("A", "read", read = true, date = 3)
        assertEquals(listOf("read"), SmsHelper.readRecent(app, 5).map { it.body })
        Device.receiveSms("B", "old", read = false, date = 1)
        Device.receiveSms("C", "new", read = false, date = 2)
        assertEquals(listOf("new", "old"), SmsHelper.readRecent(app, 5).map { it.body })
        assertEquals(listOf("new"), SmsHelper.readRecent(app, 1).map { it.body })
        assertTrue(SmsHelper.readRecent(app, 0).isEmpty())
    }

    @Test
    fun kakaoStoreDropsBlanksAndRepeatsAndKeepsTheLatest() {
        KakaoMessageStore.drainAll()
        KakaoMessageStore.add("", "text")
        KakaoMessageStore.add("민수", "안녕")
        KakaoMessageStore.add("민수", "안녕")
        assertEquals(1, KakaoMessageStore.unreadCount())
        repeat(100) { KakaoMessageStore.add("지영", "$it") }
        val kept = KakaoMessageStore.drainAll()
        assertEquals(100, kept.size)
        assertEquals("0", kept.first().text)
        assertEquals(0, KakaoMessageStore.unreadCount())
    }

    @Test
    fun listenerKeepsKakaoOnlyAndRepliesToTheRightSender() {
        KakaoMessageStore.drainAll()
        val listener = Device.enableNotificationAccess()
        val other = Notification.Builder(app, "c").setContentTitle("광고").setContentText("할인").build()
        listener.onNotificationPosted(StatusBarNotification("com.other", "com.other", 1, null, Process.myUid(), 0,
            other, Process.myUserHandle(), null, 0))
        assertEquals(0, KakaoMessageStore.unreadCount())
        Device.postKakao("민수", "안녕")
        Device.postKakao("지영", "뭐해")
        assertEquals(2, KakaoMessageStore.unreadCount())
        assertTrue(listener.replyViaNotification("지영", "곧 가"))
        assertFalse(listener.replyViaNotification("철수", "곧 가"))
        Device.settle(1)
        assertEquals(listOf("[kakao reply] to 지영: 곧 가"), Device.out.filter { it.startsWith("[kakao reply]") })
    }

    @Test
    fun accessibilitySendsOnChatScreenElseReportsFalse() {
        val results = mutableListOf<Boolean>()
        Device.enableAccessibility()
        KakaoAccessibilityService.requestSend(app, "지영", "곧 도착해") { results += it }
        assertEquals(listOf(false), results)

        Device.installKakaoTalk()
        KakaoAccessibilityService.requestSend(app, "지영", "곧 도착해") { results += it }
        Device.showKakaoScreen("지영", chatOpen = false)
        Device.showKakaoScreen("지영", chatOpen = true)
        KakaoAccessibilityService.requestSend(app, "철수", "안녕") { results += it }
        Device.showKakaoScreen("지영", chatOpen = false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertEquals(listOf(false, true, false), results)
        assertTrue("[kakao send] to 지영: 곧 도착해" in Device.out)
    }

    @Test
    fun callManagerRefusesWithoutPermissionNumberOrRingingCall() {
        assertEquals("전화 권한이 필요합니다. 앱 설정에서 허용해주세요.", CallManager.placeCall(app, "010-1234-5678").message)
        assertEquals("전화번호를 알 수 없습니다.", CallManager.placeCall(app, "엄마").message)
        assertTrue(CallManager.answerCall(app).message.startsWith("이 앱이 기본 전화 앱으로 등록되어 있지 않아"))
        Device.grantDialerRole()
        assertEquals("현재 울리는 전화가 없습니다.", CallManager.answerCall(app).message)
    }

    @Test
    fun navigationFallsBackFromKakaoMapToNaverMapToWeb() {
        val place = Place("서울역", "", "", 37.5547, 126.9707, null)
        fun opened(place: Place?): String {
            assertTrue(NavigationIntents.openRoute(app, "서울역", place, null, null).success)
            return shadowOf(app).nextStartedActivity.data.toString()
        }
        assertTrue(opened(place).startsWith("https://map.kakao.com/link/to/"))
        assertTrue(opened(null).startsWith("https://map.kakao.com/link/search/"))
        Device.installMaps(kakaoMap = false, naverMap = true)
        assertTrue(opened(place).startsWith("nmap://route/car"))
        Device.installMaps(kakaoMap = true, naverMap = false)
        assertTrue(opened(place).startsWith("kakaomap://route/car"))
        assertTrue(opened(null).startsWith("kakaomap://search"))
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
