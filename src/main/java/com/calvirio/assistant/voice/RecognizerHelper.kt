/*
 * Wraps Android SpeechRecognizer in Korean (ko-KR). The wake loop listens again and again and calls
 * onWake when a result holds the wake word; listenOnce hears one utterance and reports its best
 * result, or an error when nothing was recognised.
 */
package com.calvirio.assistant.voice

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

/** 한국어 음성 인식 (웨이크 루프 + 1회 청취). */
class RecognizerHelper(private val context: Context) {

    private var recognizer: SpeechRecognizer? = null
    private var wakeLoop = false

    fun startWakeLoop(wakeWord: String, onWake: () -> Unit) {
        wakeLoop = true
        listen(
            onResults = { results ->
                if (wakeLoop && results.any { it.contains(wakeWord) }) onWake()
                // onWake stops the loop when a session starts; otherwise keep listening.
                if (wakeLoop) startWakeLoop(wakeWord, onWake)
            },
            onError = { if (wakeLoop) startWakeLoop(wakeWord, onWake) },
        )
    }

    fun stopWakeLoop() {
        wakeLoop = false
        recognizer?.cancel()
    }

    fun listenOnce(onResult: (String) -> Unit, onError: () -> Unit) {
        listen(onResults = { results -> results.firstOrNull()?.let(onResult) ?: onError() }, onError = onError)
    }

    fun stopAll() {
        wakeLoop = false
        recognizer?.destroy()
        recognizer = null
    }

    private fun listen(onResults: (List<String>) -> Unit, onError: () -> Unit) {
        val sr = recognizer ?: SpeechRecognizer.createSpeechRecognizer(context).also { recognizer = it }
        sr.setRecognitionListener(object : RecognitionListener {
            override fun onResults(results: Bundle?) {
                onResults(results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).orEmpty())
            }
            override fun onError(error: Int) = onError()
            override fun onReadyForSpeech(params: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onPartialResults(partialResults: Bundle?) {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
        sr.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ko-KR")
            putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.packageName)
        })
    }
}
