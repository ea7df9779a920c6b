/*
 * Runs a foreground service that waits for the wake word, then holds one spoken dialog per
 * trigger. The recognizer's wake loop calls triggerAssistantSession. That call stops the loop,
 * marks the service busy and starts a coroutine. The coroutine greets the user, feeds transcripts
 * to AssistantBrain until it yields an effect that ends the session, runs any command through the
 * helpers and speaks the result. Callback-based TTS and STT are wrapped as suspend functions, so
 * each session reads as sequential code on the main thread. Status, transcript and result are
 * broadcast to the app's own package and mirrored in companion fields, and pendingUtterance lets
 * an injected phrase stand in for the next microphone result.
 */
package com.calvirio.assistant.voice

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.calvirio.assistant.commands.AssistantBrain
import com.calvirio.assistant.commands.BrainEffect
import com.calvirio.assistant.commands.BrainState
import com.calvirio.assistant.commands.ContactHit
import com.calvirio.assistant.commands.ContactResolver
import com.calvirio.assistant.commands.ParsedCommand
import com.calvirio.assistant.commands.Intent as CommandIntent
import com.calvirio.assistant.kakao.KakaoAccessibilityService
import com.calvirio.assistant.location.KakaoPlaces
import com.calvirio.assistant.location.LocationHelper
import com.calvirio.assistant.location.NavigationIntents
import com.calvirio.assistant.messaging.KakaoMessageStore
import com.calvirio.assistant.messaging.KakaoNotificationListener
import com.calvirio.assistant.messaging.SmsHelper
import com.calvirio.assistant.telephony.CallManager
import com.calvirio.assistant.ui.MainActivity

import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 포그라운드 서비스 – 아래를 오케스트레이션한다.
 *  1) 웨이크 단어 "기태야" 인식 대기 (STT 기반)
 *  2) 트리거 후 "주인님 무엇을 도와드릴까요?" TTS 응답
 *  3) 명령 음성을 받아 [AssistantBrain]으로 해석(연락처 후보 선택 포함)
 *  4) [CallManager]/[SmsHelper]/[KakaoAccessibilityService]로 실제 수행 후 결과 TTS
 */
class WakeWordService : Service() {

    /**
     * The Main dispatcher keeps the recognizer and TTS calls on the main thread. With
     * SupervisorJob, a failing session does not cancel the scope for later sessions; onDestroy
     * cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val brain = AssistantBrain()

    /**
     * Both helpers are created in onCreate, so nothing may touch them before the service is
     * created.
     */
    private lateinit var recognizer: RecognizerHelper
    private lateinit var tts: KoreanTts

    /**
     * Set on the first onStartCommand and cleared in onDestroy. It stops a second wake loop from
     * starting and decides whether a finished session restarts listening.
     */
    @Volatile
    private var running = false
    /**
     * True while a session coroutine runs, so wake triggers that arrive mid-session are ignored;
     * it is cleared in the session's finally block.
     */
    @Volatile
    private var busy = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        recognizer = RecognizerHelper(this)
        tts = KoreanTts(this)
        // Called before any start command, because start() launches the service with
        // startForegroundService, which requires startForeground soon after.
        startForegroundWithNotification()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Repeated start calls reach onStartCommand again; the running check keeps them from
        // starting a second wake loop or greeting.
        if (!running) {
            running = true
            startWakeLoop()
            broadcastStatus("웨이크 리스닝 중… \"기태야\"라고 불러보세요")
            // 대기 중인 발화가 있으면 1회 처리
            handlerPostPendingCheck()
        }
        // START_STICKY lets the system recreate the service; the intent is never read, so a null
        // redelivery is harmless.
        return START_STICKY
    }

    override fun onDestroy() {
        // Cleared before the scope is cancelled, so the cancelled session's finally block sees
        // running false and does not restart the wake loop.
        running = false
        recognizer.stopAll()
        tts.shutdown()
        scope.cancel()
        super.onDestroy()
    }

    private fun startWakeLoop() {
        recognizer.startWakeLoop(WAKE_WORD) { triggerAssistantSession() }
    }

    private fun handlerPostPendingCheck() {
        // After 300 ms on the main looper, a session starts only if an utterance is still pending.
        // The greeting is still spoken, then listenSuspend returns the pending text as the first
        // command.
        Handler(Looper.getMainLooper()).postDelayed({
            if (running && pendingUtterance != null) {
                triggerAssistantSession()
            }
        }, 300)
    }

    private fun triggerAssistantSession() {
        // Two paths can call this, the wake callback and the pending check. The guard keeps them
        // from running overlapping sessions.
        if (busy || !running) return
        // The wake loop is stopped before the session so the recognizer is free for listenOnce
        // calls.
        recognizer.stopWakeLoop()
        busy = true
        broadcastStatus("기태야 감지!")
        scope.launch {
            try {
                promptAndExecute()
            } finally {
                busy = false
                if (running) startWakeLoop()
            }
        }
    }

    /** 인사말 -> 명령 수신 -> (필요 시 반복 질의) -> 실행 -> 결과 안내 */
    private suspend fun promptAndExecute() {
        speakSuspend("주인님 무엇을 도와드릴까요?")
        // The brain is reset on every session, so a dialog cut short earlier never carries over.
        brain.reset()
        var unheard = false

        while (true) {
            val transcript = listenSuspend()
            if (transcript.isNullOrBlank()) {
                // Silence before any command ends the session quietly. In a follow-up state the
                // user is asked again once; a second silence in a row ends the session too.
                if (brain.state is BrainState.AwaitingCommand || unheard) return
                unheard = true
                speakSuspend("잘 못 들었습니다. 다시 말씀해주세요.")
                continue
            }
            unheard = false
            broadcastStatus(transcript = transcript)

            // Speak keeps the loop going for a follow-up answer; Finish and Execute both speak
            // once and end the session.
            when (val effect = brain.handle(transcript)) {
                is BrainEffect.Speak -> {
                    speakSuspend(effect.text)
                }
                is BrainEffect.Finish -> {
                    speakSuspend(effect.text)
                    return
                }
                is BrainEffect.Execute -> {
                    val resultText = executeCommand(effect.command)
                    speakSuspend(resultText)
                    return
                }
            }
        }
    }

    /** 파싱된 명령 실행 후 사용자에게 안내할 한국어 결과 문자열 반환 */
    private suspend fun executeCommand(cmd: ParsedCommand): String {
        return when (cmd.intent) {
            CommandIntent.CALL -> {
                // A number spoken in the command takes priority over contact lookup, which may
                // itself ask the user to choose.
                val number = cmd.phoneNumber ?: resolveContactOrChoose(cmd)?.phoneNumber
                if (number == null) "연락처를 찾지 못했습니다." else CallManager.placeCall(this, number).message
            }
            CommandIntent.ANSWER_CALL -> CallManager.answerCall(this).message
            CommandIntent.SEND_SMS -> {
                // As for a call, a spoken number is used before contact lookup.
                val contact = cmd.phoneNumber?.let { ContactHit(it, it) } ?: resolveContactOrChoose(cmd)
                    ?: return "연락처를 찾지 못했습니다."
                // The inline message wins. Otherwise the user is asked, and a null answer
                // (silence, blank or the cancel word) cancels.
                val msg = cmd.inlineMessage ?: askForMessage() ?: return "취소했습니다."
                broadcastStatus(transcript = "문자: ${contact.name}에게 \"$msg\"")
                SmsHelper.sendSms(this, contact.phoneNumber, msg).message
            }
            CommandIntent.READ_SMS -> {
                if (!SmsHelper.hasReadPermission(this)) "문자 읽기 권한이 필요합니다. 앱 설정에서 허용해주세요."
                else {
                    // Up to five recent messages are joined into one long utterance, each prefixed
                    // with its sender.
                    val msgs = SmsHelper.readRecent(this, 5)
                    if (msgs.isEmpty()) "새 문자가 없습니다."
                    else msgs.joinToString(" ") { "${it.sender}님이 보낸 메시지. ${it.body}" }
                }
            }
            CommandIntent.SEND_KAKAO -> sendKakao(cmd)
            CommandIntent.READ_KAKAO -> {
                // A null-free empty result falls back to a hint about notification access, since
                // messages come from the notification listener.
                val msgs = KakaoMessageStore.drainAll()
                if (msgs.isEmpty()) "안 읽은 카카오톡이 없습니다. 알림 접근 권한이 켜져 있는지 확인해주세요."
                else msgs.joinToString(" ") { "${it.sender}님. ${it.text}" }
            }
            CommandIntent.FIND_GAS_STATION -> findPlaces(PlaceKind.GAS)
            CommandIntent.FIND_EV_STATION -> findPlaces(PlaceKind.EV)
            CommandIntent.FIND_RESTAURANT -> findPlaces(PlaceKind.FOOD, cmd.keyword)
            // A missing destination becomes an empty string, which navigate answers with a prompt.
            CommandIntent.NAVIGATE -> navigate(cmd.destination ?: "")
            else -> "무엇을 도와드릴까요?"
        }
    }

    /**
     * Selects which search runs and which label is spoken; FOOD also takes the optional keyword.
     */
    private enum class PlaceKind { GAS, EV, FOOD }

    /** Kakao Local로 주변 장소 검색 → 상위 결과를 보여주고 음성 안내 */
    private suspend fun findPlaces(kind: PlaceKind, keyword: String? = null): String {
        // Any null location, whatever the cause, is reported as a missing permission.
        val loc = LocationHelper.currentLocation(this)
            ?: return "위치 권한이 필요합니다. 앱 설정에서 허용해주세요."

        val result = when (kind) {
            PlaceKind.GAS -> KakaoPlaces.searchGasOrEv(loc, evOnly = false)
            PlaceKind.EV -> KakaoPlaces.searchGasOrEv(loc, evOnly = true)
            PlaceKind.FOOD -> {
                // A keyword of "짜장면" becomes "짜장면 맛집"; a null or blank keyword searches "음식점"
                // instead.
                val q = keyword.takeIf { !it.isNullOrBlank() }?.let { "$it 맛집" } ?: "음식점"
                val r = KakaoPlaces.searchKeyword(q, loc)
                // A failed or empty keyword search falls back to the food category search.
                if (r is KakaoPlaces.Result.Success && r.places.isNotEmpty()) r
                else KakaoPlaces.searchCategory(KakaoPlaces.CATEGORY_FOOD, loc)
            }
        }

        return when (result) {
            is KakaoPlaces.Result.Failure -> result.message
            is KakaoPlaces.Result.Success -> {
                // One bullet line per place goes to the UI. A distance of 1234 m shows as "약
                // 1.2km", 850 shows as "850m", and a null distance leaves a blank.
                lastPlacesText = result.places.joinToString("\n") { p ->
                    val dist = p.distanceMeters?.let {
                        if (it >= 1000) "약 ${"%.1f".format(it / 1000.0)}km" else "${it}m"
                    } ?: ""
                    "• ${p.name} $dist ${p.roadAddress}"
                }
                // The list goes to the UI only; the spoken reply uses KakaoPlaces.describe.
                broadcastStatus(result = lastPlacesText)
                val label = when (kind) {
                    PlaceKind.GAS -> "주유소"
                    PlaceKind.EV -> "전기차 충전소"
                    PlaceKind.FOOD -> "맛집"
                }
                "${label}를 찾았습니다. ${KakaoPlaces.describe(result.places)}"
            }
        }
    }

    /** 목적지를 키워드 검색으로 좌표 확정 → 지도앱 길찾기 실행 */
    private suspend fun navigate(destination: String): String {
        if (destination.isBlank()) return "목적지를 말씀해주세요."
        // Location may be null here; the route is still opened, just without origin coordinates.
        val loc = LocationHelper.currentLocation(this)
        // Only the first hit is used. A failed or empty search gives a null place, and openRoute
        // then falls back to the destination text.
        val place = (KakaoPlaces.searchKeyword(destination, loc, size = 1) as? KakaoPlaces.Result.Success)
            ?.places?.firstOrNull()

        val nav = NavigationIntents.openRoute(
            this, destination, place, loc?.latitude, loc?.longitude
        )
        return if (nav.success) nav.message
        else "${nav.message} 목적지 \"$destination\"로 안내를 열지 못했습니다."
    }

    /**
     * 카카오톡 전송. 우선순위:
     *  1) [KakaoNotificationListener]의 알림 답장
     *  2) [KakaoAccessibilityService] 접근성 자동 전송 (알림 답장이 없을 때)
     *  3) 둘 다 불가하면 상태 문구만 안내 (수동 확인 필요)
     */
    private suspend fun sendKakao(cmd: ParsedCommand): String {
        val contact = resolveContactOrChoose(cmd) ?: return "연락처를 찾지 못했습니다."
        val msg = cmd.inlineMessage ?: askForMessage() ?: return "취소했습니다."

        broadcastStatus(transcript = "카톡: ${contact.name}에게 \"$msg\"")

        // (1) 알림 답장 우선
        val viaNotification = KakaoNotificationListener.instance
            ?.replyViaNotification(contact.name, msg) ?: false
        if (viaNotification) return "${contact.name}님에게 카카오톡을 보냈습니다."

        // (2) 접근성 자동 전송
        if (KakaoAccessibilityService.instance == null) {
            return "카카오톡 답장 알림이 없어 전송하지 못했습니다. 상대방이 먼저 메시지를 보내면 답장으로 보낼 수 있습니다. 접근성 자동 전송을 켜려면 설정 안내를 확인해주세요."
        }
        // Suspends until requestSend reports back. The isActive check keeps a late or repeated
        // callback from resuming a finished or cancelled coroutine.
        val ok = suspendCancellableCoroutine<Boolean> { cont ->
            KakaoAccessibilityService.requestSend(this, contact.name, msg) { success ->
                if (cont.isActive) cont.resume(success)
            }
        }
        return if (ok) "${contact.name}님에게 카카오톡을 보냈습니다."
        else "카카오톡 자동 전송에 실패했습니다. 카카오톡 앱에서 직접 확인해주세요."
    }

    private suspend fun resolveContactOrChoose(cmd: ParsedCommand): ContactHit? {
        // Returns null when no name was parsed, contacts permission is missing or nothing matches;
        // callers then report that no contact was found.
        val name = cmd.contactName ?: return null
        if (!hasContactsPermission()) return null
        val hits = ContactResolver.resolve(this, name)
        if (hits.isEmpty()) return null
        // Entries that share a phone number count as one person, so a single number needs no
        // question.
        val unique = hits.distinctBy { it.phoneNumber }
        if (unique.size == 1) return unique.first()

        // 여러 명일 때: 상위 후보를 음성으로 안내하고 하나를 지정받는다 (못 알아들으면 첫 번째 후보)
        val choices = unique.take(3).joinToString(", ") { it.name }
        speakSuspend("여러 명이 있습니다. $choices 중 누구입니까? 이름을 말씀해주세요.")
        val pick = listenSuspend()
        // A spoken name that matches wins. Otherwise "두"/"2" picks index 1, "세"/"3" picks index 2,
        // and anything else picks 0. With two candidates, "세 번째" gives getOrNull(2) = null, so the
        // first candidate is used, as it is when nothing was heard.
        val chosen = if (pick != null) {
            unique.firstOrNull { pick.contains(it.name) }
                ?: unique.getOrNull(
                    when {
                        pick.contains("두") || pick.contains("2") -> 1
                        pick.contains("세") || pick.contains("3") -> 2
                        else -> 0
                    }
                )
        } else null
        return chosen ?: unique.first()
    }

    private fun hasContactsPermission(): Boolean =
        ContextCompat.checkSelfPermission(
            this, android.Manifest.permission.READ_CONTACTS
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED

    private suspend fun askForMessage(): String? {
        speakSuspend("보낼 내용을 말씀해주세요.")
        // Returns null, which callers read as a cancel, for silence, whitespace or exactly "취소".
        return listenSuspend()?.trim()?.takeIf { it.isNotEmpty() && it != "취소" }
    }

    // --- TTS / STT sync wrappers -------------------------------------------

    private suspend fun speakSuspend(text: String) =
        suspendCancellableCoroutine<Unit> { cont ->
            tts.speak(text) { if (cont.isActive) cont.resume(Unit) }
        }

    /** 미리 받은 발화가 있으면 우선 소비, 없으면 다음 1회 발화를 청취 */
    private suspend fun listenSuspend(): String? {
        // A pending utterance is cleared before it is returned, so it answers exactly one listen;
        // later listens use the microphone.
        pendingUtterance?.let { pendingUtterance = null; return it }
        // Errors resume with null, which callers treat the same as hearing nothing.
        return suspendCancellableCoroutine { cont ->
            recognizer.listenOnce(
                onResult = { if (cont.isActive) cont.resume(it) },
                onError = { if (cont.isActive) cont.resume(null) }
            )
        }
    }

    // --- Notification / foreground -----------------------------------------

    private fun startForegroundWithNotification() {
        val nm = getSystemService(NotificationManager::class.java)
        // The channel is created on every onCreate; creating a channel that already exists leaves
        // it in place.
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID, "기태야 대기", NotificationManager.IMPORTANCE_LOW
            )
        )
        // Tapping the notification opens MainActivity; FLAG_IMMUTABLE is required for
        // PendingIntents on newer Android versions.
        val open = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification: Notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle("기태야 대기 중")
            .setContentText("\"기태야\"라고 불러보세요")
            .setOngoing(true)
            .setContentIntent(open)
            .build()

        // From Q onward, the typed overload declares the service as using the microphone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIF_ID,
                notification,
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            )
        } else {
            startForeground(NOTIF_ID, notification)
        }
    }

    private fun broadcastStatus(
        status: String? = null,
        transcript: String? = null,
        result: String? = null
    ) {
        // The broadcast is limited to this app's package. Omitted fields are filled from the last
        // values, so a call with only a transcript still sends the current status and result.
        val i = Intent(ACTION_STATUS).setPackage(packageName).apply {
            putExtra(EXTRA_STATUS, status ?: lastStatus)
            putExtra(EXTRA_TRANSCRIPT, transcript ?: lastTranscript)
            putExtra(EXTRA_RESULT, result ?: lastResultText)
        }
        sendBroadcast(i)
        // Last values are updated after sending, and only for the fields that were passed.
        if (status != null) lastStatus = status
        if (transcript != null) lastTranscript = transcript
        if (result != null) lastResultText = result
    }

    companion object {
        const val CHANNEL_ID = "calvirio_wake"
        const val NOTIF_ID = 1001
        const val WAKE_WORD = "기태야"

        const val ACTION_STATUS = "com.calvirio.assistant.STATUS"
        const val EXTRA_STATUS = "status"
        const val EXTRA_TRANSCRIPT = "transcript"
        const val EXTRA_RESULT = "result"

        /**
         * Public and volatile, so other components can read the latest state directly without
         * waiting for a broadcast.
         */
        @Volatile var lastStatus: String = "대기 중"
        @Volatile var lastTranscript: String = ""
        @Volatile var lastResultText: String = ""

        /** The bullet list from the last successful place search. */
        @Volatile var lastPlacesText: String = ""

        /** 다음 청취 때 먼저 소비되는 1회성 발화 */
        @Volatile var pendingUtterance: String? = null

        fun start(context: Context) {
            val i = Intent(context, WakeWordService::class.java)
            // startForegroundService obliges the service to call startForeground, which onCreate
            // does.
            context.startForegroundService(i)
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, WakeWordService::class.java))
        }
    }
}
