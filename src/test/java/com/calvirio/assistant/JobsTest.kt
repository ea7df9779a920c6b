package com.calvirio.assistant

import android.telephony.SmsManager
import com.calvirio.assistant.stubs.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.PrintStream

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private fun printed(block: () -> Unit): String {
        val out = ByteArrayOutputStream()
        val old = System.out
        System.setOut(PrintStream(out, true, "UTF-8"))
        try { block() } finally { System.setOut(old) }
        return out.toString("UTF-8")
    }

    private fun startListening() {
        Device.boot()
        Device.press("필요한 권한"); Device.settle()
        Device.permissions(true); Device.settle()
        Device.press("듣기 시작"); Device.settle()
        Device.say("기태야"); Device.settle()
    }

    @Test
    fun sendsSmsWithInlineBody() {
        val out = printed {
            startListening()
            Device.addContact("엄마", "010-1234-5678")
            Device.say("엄마에게 늦는다고 문자 보내줘"); Device.settle()
        }
        val sms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SmsManager::class.java))
            .lastSentTextMessageParams
        assertEquals("01012345678", sms.destinationAddress)
        assertEquals("늦는다고", sms.text)
        assertTrue(out, "문자를 보냈습니다." in out)
    }
}
