/*
 * Wraps Android TextToSpeech in Korean. speak hands its callback a finished utterance: onDone runs on
 * the main thread when the utterance ends, fails, or the engine refuses it, so a waiting caller never
 * hangs.
 */
package com.calvirio.assistant.voice

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale

/** 한국어 TTS. */
class KoreanTts(context: Context) : TextToSpeech.OnInitListener {

    private val main = Handler(Looper.getMainLooper())
    private val pending = HashMap<String, () -> Unit>()
    private var nextId = 0
    private val tts = TextToSpeech(context, this)

    init {
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String) {}
            override fun onDone(utteranceId: String) = finish(utteranceId)
            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String) = finish(utteranceId)
        })
    }

    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) tts.language = Locale.KOREAN
    }

    fun speak(text: String, onDone: () -> Unit) {
        val id = "u${nextId++}"
        pending[id] = onDone
        if (tts.speak(text, TextToSpeech.QUEUE_ADD, null, id) == TextToSpeech.ERROR) finish(id)
    }

    // 진행 콜백은 TTS 스레드에서 올 수 있어 메인 스레드로 넘긴다.
    private fun finish(utteranceId: String) {
        main.post { pending.remove(utteranceId)?.invoke() }
    }

    fun shutdown() {
        tts.stop()
        tts.shutdown()
    }
}
