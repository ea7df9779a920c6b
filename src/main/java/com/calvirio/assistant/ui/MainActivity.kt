/*
 * Builds the assistant's single screen in code, starts or stops WakeWordService, and shows the
 * service's progress. Views are created in buildUi and filled from the service's static last*
 * fields, so a recreated Activity shows the most recent state. While the Activity is started, a
 * broadcast receiver updates those same views from status broadcasts. A typed command goes to the
 * service through WakeWordService.pendingUtterance before the service is started. The other
 * buttons request runtime permissions, request the dialer role, or open system settings.
 */
package com.calvirio.assistant.ui

import android.Manifest
import android.app.Activity
import android.app.role.RoleManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.calvirio.assistant.telephony.CallManager
import com.calvirio.assistant.voice.WakeWordService

/**
 * 앱 UI: 웨이크워드 청취 서비스를 시작/중지하고 권한과 설정 화면을 안내합니다.
 * 실제 명령 처리(전화/문자/카톡/길찾기/주유소/전기차/음성)는 서비스가 담당합니다.
 */
class MainActivity : Activity() {

    /**
     * These lateinit views are assigned only in buildUi, so the receiver and restoreUiState must
     * not run before buildUi.
     */
    private lateinit var statusText: TextView
    private lateinit var resultText: TextView
    private lateinit var toggleButton: Button
    private lateinit var transcriptText: TextView
    /**
     * Changed by the toggle and text-command handlers and kept in the saved instance state, so a
     * recreated Activity still knows the service is listening.
     */
    private var listening = false

    /**
     * Each extra is handled on its own, so one broadcast may update any subset of the three views.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A missing status extra keeps the current text instead of clearing it.
            statusText.text = intent?.getStringExtra(WakeWordService.EXTRA_STATUS) ?: statusText.text
            intent?.getStringExtra(WakeWordService.EXTRA_TRANSCRIPT)?.let { transcriptText.text = "인식: $it" }
            // A blank result is ignored, so the previous result stays visible.
            intent?.getStringExtra(WakeWordService.EXTRA_RESULT)?.takeIf { it.isNotBlank() }?.let { resultText.text = it }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before restoreUiState, which writes to the views created here.
        buildUi()
        listening = savedInstanceState?.getBoolean(KEY_LISTENING) == true
        // 화면 회전 등으로 Activity가 재생성되어도 직전 상태를 표시합니다.
        restoreUiState()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_LISTENING, listening)
    }

    override fun onStart() {
        super.onStart()
        // Only broadcasts carrying exactly this action reach the receiver.
        val filter = IntentFilter(WakeWordService.ACTION_STATUS)
        // Android 13+ 에서는 비내보내기(NOT_EXPORTED) 수신기로 등록합니다.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // With RECEIVER_NOT_EXPORTED, broadcasts from other apps are not delivered to this
            // receiver.
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(receiver, filter)
        }
    }

    override fun onStop() {
        // Undoes the registration from onStart. unregisterReceiver throws IllegalArgumentException
        // for a receiver that is not registered, and the catch swallows that.
        try {
            unregisterReceiver(receiver)
        } catch (e: Exception) {
        }
        super.onStop()
    }

    /**
     * Status is always copied. Transcript and result are copied only when non-blank, so empty
     * fields leave those views as they are.
     */
    private fun restoreUiState() {
        statusText.text = WakeWordService.lastStatus
        if (listening) toggleButton.text = "듣기 중지"
        if (WakeWordService.lastTranscript.isNotBlank()) {
            transcriptText.text = "인식: ${WakeWordService.lastTranscript}"
        }
        if (WakeWordService.lastResultText.isNotBlank()) {
            resultText.text = WakeWordService.lastResultText
        }
    }

    private fun buildUi() {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            // setPadding takes raw pixels, so the visible spacing changes with screen density.
            setPadding(48, 64, 48, 48)
        }
        root.addView(heading("기태야", size = 34f))
        root.addView(heading("음성 비서", size = 16f))
        root.addView(TextView(this).apply {
            text = "\n\"기태야\"라고 불러보세요.\n전화, 문자, 카톡, 길찾기, 주유소, 맛집, 전기차 충전소를 도와드립니다."
            gravity = Gravity.CENTER
        })

        statusText = TextView(this).apply {
            textSize = 16f
            gravity = Gravity.CENTER
            setPadding(0, 32, 0, 8)
        }
        root.addView(statusText)

        transcriptText = TextView(this).apply { textSize = 14f; gravity = Gravity.CENTER }
        root.addView(transcriptText)

        // Keeps the last non-blank result from the service until a newer one arrives.
        resultText = TextView(this).apply {
            textSize = 14f
            gravity = Gravity.CENTER
            setPadding(0, 16, 0, 16)
        }
        root.addView(resultText)

        // The label starts at the stopped state and is switched by toggleListening, by the
        // text-command handler and by restoreUiState.
        toggleButton = Button(this).apply { text = "듣기 시작" }
        toggleButton.setOnClickListener { toggleListening() }
        root.addView(toggleButton)

        root.addView(Button(this).apply {
            text = "필요한 권한 허용하기"
            setOnClickListener { requestRuntimePermissions() }
        })

        root.addView(Button(this).apply {
            text = "기본 전화 앱으로 등록 (전화받기 음성 지원)"
            setOnClickListener { requestDialerRole() }
        })

        root.addView(Button(this).apply {
            text = "카톡 알림 접근 설정 열기"
            setOnClickListener {
                startActivity(Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"))
            }
        })

        root.addView(Button(this).apply {
            text = "카톡 자동전송 접근성 설정 열기 (선택)"
            setOnClickListener {
                startActivity(Intent("android.settings.ACCESSIBILITY_SETTINGS"))
            }
        })

        // 웨이크워드 없이 텍스트로 명령을 실행하는 입력창
        val commandInput = EditText(this).apply {
            hint = "예: 엄마에게 전화해줘 / 근처 주유소 찾아줘"
        }
        root.addView(commandInput)
        root.addView(Button(this).apply {
            text = "텍스트로 명령 실행"
            setOnClickListener {
                // Surrounding whitespace is removed, and blank input returns without starting
                // anything.
                val text = commandInput.text.toString().trim()
                if (text.isBlank()) return@setOnClickListener
                // 서비스가 시작되면 처리할 명령으로 넘겨 둡니다.
                WakeWordService.pendingUtterance = text
                // requestPermissions returns at once, so the service is started without waiting
                // for the user's answer.
                if (!allPermissionsGranted()) requestRuntimePermissions()
                // Stored so that restoreUiState shows the typed command after recreation, as it
                // does for a spoken one.
                WakeWordService.lastTranscript = text
                WakeWordService.start(this@MainActivity)
                listening = true
                toggleButton.text = "듣기 중지"
                statusText.text = "텍스트 명령 실행 중…"
            }
        })

        setContentView(root)
    }

    /**
     * Default size is 26f. The two callers above pass 34f and 16f.
     */
    private fun heading(text: String, size: Float = 26f): TextView = TextView(this).apply {
        this.text = text
        textSize = size
        gravity = Gravity.CENTER
    }

    /**
     * Flips between stopping and starting the service, and updates the flag, button label and
     * status together.
     */
    private fun toggleListening() {
        if (listening) {
            WakeWordService.stop(this)
            // Clears any typed command still queued, so a later start does not run it.
            WakeWordService.pendingUtterance = null
            listening = false
            toggleButton.text = "듣기 시작"
            statusText.text = "멈춤"
        } else {
            if (!allPermissionsGranted()) requestRuntimePermissions()
            WakeWordService.start(this)
            listening = true
            toggleButton.text = "듣기 중지"
            statusText.text = "웨이크 리스닝 중… \"기태야\"라고 불러보세요"
        }
    }

    // --- 권한 ---

    private fun allPermissionsGranted(): Boolean = REQUIRED_PERMISSIONS.all { permission ->
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED ||
            notNeededOnThisVersion(permission)
    }

    /** POST_NOTIFICATIONS exists only from API 33, so below it the permission counts as granted. */
    private fun notNeededOnThisVersion(permission: String): Boolean =
        permission == Manifest.permission.POST_NOTIFICATIONS && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU

    private fun requestRuntimePermissions() {
        // The results come back in onRequestPermissionsResult under REQ_PERMISSIONS.
        ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, REQ_PERMISSIONS)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQ_PERMISSIONS) {
            // getOrNull treats a permission that has no matching grant result as denied. Example:
            // grantResults [0, -1, 0] for three permissions gives a denied size of 1.
            val denied = permissions.filterIndexed { i, permission ->
                grantResults.getOrNull(i) != PackageManager.PERMISSION_GRANTED && !notNeededOnThisVersion(permission)
            }
            if (denied.isEmpty()) {
                Toast.makeText(this, "권한이 허용됐습니다. \"듣기 시작\"을 눌러보세요.", Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(this, "일부 권한이 거부됐습니다: ${denied.size}개. 해당 기능만 제한됩니다.", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun requestDialerRole() {
        // RoleManager and ROLE_DIALER exist only from API 29 (Q).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val rm = getSystemService(RoleManager::class.java)
            if (rm != null && rm.isRoleAvailable(RoleManager.ROLE_DIALER)) {
                // Both branches return, so the unsupported-version toast below appears only before
                // Q, when RoleManager is null, or when the role is unavailable.
                if (CallManager.isDefaultDialer(this)) {
                    Toast.makeText(this, "이미 기본 전화 앱으로 등록되어 있습니다.", Toast.LENGTH_SHORT).show()
                } else {
                    startActivityForResult(rm.createRequestRoleIntent(RoleManager.ROLE_DIALER), REQ_DIALER_ROLE)
                }
                return
            }
        }
        Toast.makeText(this, "이 안드로이드 버전에서는 기본 전화 앱 등록을 지원하지 않습니다.", Toast.LENGTH_LONG).show()
    }

    companion object {
        /**
         * Used only to match this Activity's permission result callback.
         */
        private const val REQ_PERMISSIONS = 1001
        /** The role request screen answers only a for-result start; nothing reads its result. */
        private const val REQ_DIALER_ROLE = 1002
        private const val KEY_LISTENING = "listening"
        /**
         * POST_NOTIFICATIONS is requested on every version, but allPermissionsGranted and the result
         * toast count it as granted below API 33.
         */
        private val REQUIRED_PERMISSIONS = arrayOf(
            Manifest.permission.RECORD_AUDIO,                      // STT + 웨이크워드
            Manifest.permission.CALL_PHONE,                        // 전화걸기
            Manifest.permission.READ_CONTACTS,                     // 연락처 조회
            Manifest.permission.SEND_SMS,                          // 문자 전송
            Manifest.permission.READ_SMS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.ACCESS_FINE_LOCATION,              // 길찾기/주유소
            Manifest.permission.POST_NOTIFICATIONS,                // 알림(API 33+)
        )
    }
}
