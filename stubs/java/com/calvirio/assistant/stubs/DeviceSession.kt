/*
 * The start command's entry point: boots the device stand-in under Robolectric (run as a one-test
 * JUnit class, since that is what sets up Robolectric's sandbox) and reads one action a line from
 * standard input; `help` lists them.
 */
package com.calvirio.assistant.stubs

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.system.exitProcess

/**
 * Each input line is split at its first space into an action word and its argument. Blank lines
 * and lines starting with # are skipped. After any other line except quit, the device is settled
 * and one screen line is printed. End of input or quit ends the test, and main prints failure
 * traces and exits with 1 on failure, else 0.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceSession {
    @Test
    fun run() {
        Device.boot()
        showScreen()
        while (true) {
            print("> ")
            val line = readLine()?.trim() ?: break
            if (line.isEmpty() || line.startsWith("#")) continue
            val word = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "").trim()
            when (word) {
                "quit" -> break
                "help" -> println(HELP)
                "press" -> Device.press(rest)
                "type" -> Device.type(rest)
                "allow" -> Device.permissions(true)
                "deny" -> Device.permissions(false)
                "dialer-role" -> Device.grantDialerRole()
                "notification-access" -> Device.enableNotificationAccess()
                "accessibility" -> Device.enableAccessibility()
                "say" -> Device.say(rest)
                "contact" -> Device.addContact(rest.substringBeforeLast(' '), rest.substringAfterLast(' '))
                "sms" -> rest.split(' ', limit = 3).let { Device.receiveSms(it[0], it[2], read = it[1] == "read") }
                "kakao" -> Device.postKakao(rest.substringBefore(' '), rest.substringAfter(' '))
                "kakao-list" -> Device.showKakaoScreen(rest, chatOpen = false)
                "kakao-chat" -> Device.showKakaoScreen(rest, chatOpen = true)
                "ring" -> Device.ring(rest)
                "location" -> rest.split(' ').let { Device.setLocation(it[0].toDouble(), it[1].toDouble()) }
                "maps" -> Device.installMaps(kakaoMap = "kakaomap" in rest, naverMap = "navermap" in rest)
                "kakaotalk-installed" -> Device.installKakaoTalk()
                "tel" -> Device.openTel(rest.ifEmpty { null })
                "confirm" -> Device.dialog(true)
                "cancel" -> Device.dialog(false)
                "recreate" -> Device.recreate()
                "wait" -> Device.settle(rest.toIntOrNull() ?: 5)
                else -> println("unknown action; try help")
            }
            Device.settle()
            showScreen()
        }
    }

    private fun showScreen() {
        val (status, transcript, result) = Device.screen()
        println("[screen] status: $status | $transcript | result: ${result.replace("\n", " / ")}")
    }

    companion object {
        const val HELP = """actions, one a line:
  press LABEL (듣기 시작, 듣기 중지, 텍스트로 명령 실행, 필요한 권한, 기본 전화 앱, 카톡 알림, 카톡 자동전송)
  type TEXT             type into the command box
  allow | deny          answer the last permission request
  dialer-role           grant the default dialer role
  notification-access   turn notification access on (KakaoNotificationListener connects)
  accessibility         turn the accessibility service on (KakaoAccessibilityService connects)
  say TEXT | say        next speech result (empty: no match)
  contact NAME NUMBER   add a contact
  sms FROM read|unread BODY   put an SMS into the inbox
  kakao SENDER TEXT     post a KakaoTalk notification with a reply action
  kakaotalk-installed   install KakaoTalk (so it can be opened)
  kakao-list NAME       show KakaoTalk's chat list with NAME's chat
  kakao-chat NAME       show NAME's chat screen (message box, 전송)
  ring NUMBER           an incoming call rings
  location LAT LNG      set the device location
  maps kakaomap navermap   install these map apps
  tel [URI]             open a tel: link (or none) on DialerActivity; confirm | cancel its dialog
  recreate              recreate MainActivity
  wait [SECONDS]        let time pass
  quit"""

        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(DeviceSession::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
