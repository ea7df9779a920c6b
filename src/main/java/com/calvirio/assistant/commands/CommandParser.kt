/*
 * Turns one Korean spoken utterance into a ParsedCommand in a single pass. parse first handles
 * empty input and cancel phrases. It then extracts the phone number, recipient and inline message
 * body up front. Finally it picks the intent from keyword checks in a fixed priority order and
 * attaches only the slots that intent uses; an unmatched utterance keeps its phone number, which
 * answers a question for the recipient. The helper extractors are plain string functions and
 * keep no state between calls.
 */
package com.calvirio.assistant.commands

/**
 * 한국어 음성 명령 파서. 키워드 매칭과 "슬롯 추출"을 함께 써서
 * 한 발화에서 의도(intent)와 수신인/번호/메시지 본문/목적지/검색 키워드를 동시에 뽑아낸다.
 */
object CommandParser {

    // 국내 전화번호 정규식 (휴대전화 01x / 지역번호 02, 031~064)
    private val phoneRegex = Regex("""0(?:1[016789]|2|3[1-3]|4[1-4]|5[1-5]|6[1-4])[- ]?\d{3,4}[- ]?\d{4}""")

    // "XXX라고 문자/카톡" 형태에서 "XXX라고" 부분을 메시지 본문 후보로 잡는다
    private val inlineMessageRegex = Regex("""(.+?(?:이라고|라고|다고))\s*(?:문자|메시지|카톡|카카오톡)""")

    // 이 동사가 있을 때만 인라인 본문 추출을 시도한다
    private val SEND_WORDS = listOf("보내", "전송")

    /**
     * The keyword branches are order-sensitive. Answering a call is tested first, KakaoTalk before
     * SMS (so an utterance with both words is treated as KakaoTalk), and plain 전화 last, so "전화
     * 받아줘" becomes ANSWER_CALL, not CALL.
     */
    fun parse(raw: String): ParsedCommand {
        val text = raw.trim()
        if (text.isEmpty()) return ParsedCommand(Intent.UNKNOWN)

        // ---- 1. 취소 -----------------------------------------------------
        if (text in AssistantBrain.CANCEL_WORDS) {
            // A cancel word must be the whole trimmed utterance; "문자 취소" is not a cancel and falls
            // through to the later checks.
            return ParsedCommand(Intent.CANCEL)
        }

        // ---- 2. 슬롯 1차 추출 ------------------------------------------------
        val phone = phoneRegex.find(text)?.value?.replace(Regex("[^0-9]"), "")
        // The recipient is extracted even for intents that later drop it.
        val target = extractContact(text)

        // 발화에 함께 담긴 메시지 본문
        val body: String?
        run {
            // An inline body is looked for only when a send verb such as 보내 or 전송 is present.
            val hasSendWord = SEND_WORDS.any { text.contains(it) }
            // For "엄마에게 늦는다고 문자 보내줘" the lazy group captures "엄마에게 늦는다고", which still holds the
            // recipient and the quoting ending.
            val quoted = if (hasSendWord) inlineMessageRegex.find(text)?.groupValues?.getOrNull(1)?.trim()
            else null
            var v = quoted?.trim('"', '\'')
            if (target != null && v?.startsWith(target) == true) {
                // Continuing the example, the target "엄마" and then "에게" are removed, leaving
                // "늦는다고" as the body.
                v = v.removePrefix(target).trim().removePrefix("에게").removePrefix("한테").trim()
            }
            // A body that becomes blank after stripping is stored as null, not as an empty string.
            body = if (v?.isBlank() == true) null else v
        }

        // ---- 3. 인텐트 분기 ----------------------------------------------------
        when {
            // 전화 받기
            text.contains("전화") && (text.contains("받아") || text.contains("받어")) ->
                return ParsedCommand(Intent.ANSWER_CALL)

            // 메시지/메신저 읽기·보내기
            (text.contains("카톡") || text.contains("카카오톡")) -> {
                // Any read word makes it a read request with no slots; otherwise it is a send,
                // using whatever slots were found.
                return if (text.contains("읽어") || text.contains("알려줘") || text.contains("확인해") || text.contains("뭐라고"))
                    ParsedCommand(Intent.READ_KAKAO)
                else ParsedCommand(Intent.SEND_KAKAO, target, phone, null, null, body)
            }
            (text.contains("문자") || text.contains("메시지")) -> {
                return if (text.contains("읽어") || text.contains("알려줘") || text.contains("확인해") || text.contains("뭐라고"))
                    ParsedCommand(Intent.READ_SMS)
                else ParsedCommand(Intent.SEND_SMS, target, phone, null, null, body)
            }

            // POI (주요시설)
            text.contains("전기차") || text.contains("충전소") -> return ParsedCommand(Intent.FIND_EV_STATION)
            // "주유" counts only when followed by a space or at the end of the utterance.
            text.contains("주유소") || text.contains("주유 ") || text.endsWith("주유") -> return ParsedCommand(Intent.FIND_GAS_STATION)
            // Only 맛집 or 음식점 can yield a keyword; 밥집 and 식당 give this intent with a null keyword.
            text.contains("맛집") || text.contains("음식점") || text.contains("밥집") || text.contains("식당") ->
                return ParsedCommand(Intent.FIND_RESTAURANT, null, null, null, extractRestaurantKeyword(text))

            // 길찾기 (안내/네비)
            text.contains("길") && (text.contains("찾아") || text.contains("안내") || text.contains("알려")) ||
            text.contains("네비") || text.contains("길찾기") || text.contains("찾아가줘") ->
                return ParsedCommand(Intent.NAVIGATE, null, null, extractDestination(text))

            // 전화
            text.contains("전화") ->
                return ParsedCommand(Intent.CALL, target, phone)
        }

        return ParsedCommand(Intent.UNKNOWN, phoneNumber = phone)
    }

    // --- Slot helpers -------------------------------------------------------

    private fun extractContact(text: String): String? {
        // "누구에게 / 누구한테" 패턴에서 표지 앞부분을 수신인으로 본다
        val phraseMarkers = listOf("에게", "한테")
        // 에게 is tried before 한테, and only the first occurrence of each is checked.
        for (m in phraseMarkers) {
            val idx = text.indexOf(m)
            if (idx > 0) {
                val subject = text.substring(0, idx).trim()
                // 12자 이하이고 통신 관련 단어가 섞이지 않은 경우만 이름으로 인정
                if (subject.isNotEmpty() && subject.length <= 12 &&
                    listOf("전화", "문자", "카톡", "카카오톡", "메시지").none { subject.contains(it) }
                ) return subject
            }
        }
        return null
    }

    private fun extractDestination(text: String): String? {
        // "…까지" 앞부분을 목적지로 본다
        val idx = text.indexOf("까지")
        if (idx > 0) {
            val dest = text.substring(0, idx).trim()
            // "서울역까지 안내해줘" yields "서울역"; a "까지" at index 0, or more than 40 characters before it,
            // gives null.
            if (dest.isNotEmpty() && dest.length <= 40 && dest !in setOf("길", "목적지")) return dest
        }
        return null
    }

    private fun extractRestaurantKeyword(text: String): String? =
        // "…맛집" / "…음식점" 앞부분을 검색 키워드로 쓴다
        text.indexOf("맛집").let {
            // 맛집 is preferred over 음식점 when both appear.
            if (it >= 0) it else text.indexOf("음식점")
        }.takeIf { it >= 0 }?.let {
            var kw = text.substring(0, it).trim()
            // "근처에 한식" → "한식"
            for (prefix in listOf("근처에", "근처", "가까운", "가까이에", "좋은", "괜찮은")) {
                // Prefixes are removed in list order, each at most once, so "근처에 한식" becomes "한식";
                // 근처에 is tested before 근처.
                if (kw.startsWith(prefix)) kw = kw.removePrefix(prefix).trim()
            }
            // "맛집 찾아줘" leaves an empty keyword and returns null.
            kw.takeIf { k -> k.isNotEmpty() && k.length <= 20 }
        }
}
