/*
 * Lists every intent CommandParser.parse can return, including UNKNOWN for empty or unmatched
 * input and CANCEL for exact cancel phrases.
 */
package com.calvirio.assistant.commands

/**
 * 음성 명령에서 파악한 의도.
 */
enum class Intent {
    CALL,               // 전화
    ANSWER_CALL,        // 전화 받기
    SEND_SMS,           // 문자 보내기
    READ_SMS,           // 문자 읽기
    SEND_KAKAO,         // 카카오톡 보내기
    READ_KAKAO,         // 카카오톡 읽기
    NAVIGATE,           // 길 안내(장소/POI)
    FIND_GAS_STATION,   // 주유소
    FIND_RESTAURANT,    // 맛집
    FIND_EV_STATION,    // 전기차 충전소
    CANCEL,             // "취소", "아니야"
    UNKNOWN,            // 파싱 불가
}
