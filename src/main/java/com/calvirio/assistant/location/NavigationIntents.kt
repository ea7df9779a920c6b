/*
 * Builds an ordered list of view intents for a destination and launches the first one that starts.
 * It returns an ActionResult that says whether navigation began. With coordinates it tries Kakao
 * Map car routing, then Naver Map car routing, then the Kakao Map web link. Without them it tries
 * only Kakao Map search, then web search. Each app intent is pinned to a package, so startActivity
 * throws when that app is missing and the loop moves on to the next candidate.
 */
package com.calvirio.assistant.location

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.calvirio.assistant.telephony.ActionResult

/** 카카오맵 / 네이버지도 길안내 열기. */
object NavigationIntents {

    /**
     * 목적지로 길안내를 시작한다.
     * @param place 목적지(좌표 포함). null이면 목적지 이름으로 검색만 시도.
     * @param fromLat/fromLng 출발 좌표(선택). 넘기면 카카오맵 길찾기의 출발지로 지정한다.
     */
    fun openRoute(
        context: Context, destinationName: String, place: Place?,
        fromLat: Double?, fromLng: Double?
    ): ActionResult {
        val dlat = place?.latitude
        val dlng = place?.longitude

        val candidates = ArrayList<Intent>()

        // Place coordinates are non-null, so this branch runs exactly when place is non-null.
        if (dlat != null && dlng != null) {
            // 출발지: 좌표가 있으면 출발 좌표를 지정한다.
            val start = if (fromLat != null && fromLng != null) {
                "&sp=&sx=${fromLng}&sy=${fromLat}" // sx/sy: 경도/위도
            } else ""

            // 1) 카카오맵 길찾기
            val kakaoRoute = "kakaomap://route/car?ep=${Uri.encode(destinationName)}&ex=${dlng}&ey=${dlat}$start"
            // ex/ey take longitude then latitude. For a place at 37.5,127.0 this gives
            // ex=127.0&ey=37.5. The start segment is appended only when both origin coordinates
            // are given.
            candidates += Intent(Intent.ACTION_VIEW, Uri.parse(kakaoRoute)).setPackage("com.kakao.kakaomap")

            // 2) 네이버지도 길찾기(차량)
            val naverRoute = "nmap://route/car?dlat=$dlat&dlng=$dlng&dname=${Uri.encode(destinationName)}&appname=com.calvirio.assistant"
            candidates += Intent(Intent.ACTION_VIEW, Uri.parse(naverRoute)).setPackage("com.nhn.android.nmap")

            // 3) 카카오맵 웹 길찾기(웹 폴백)
            val kakaoWeb = "https://map.kakao.com/link/to/${Uri.encode(destinationName)},$dlat,$dlng"
            // This intent has no package, so any browser can take it. It is the last resort in the
            // coordinate branch.
            candidates += Intent(Intent.ACTION_VIEW, Uri.parse(kakaoWeb))
        } else {
            // 좌표 없음 → 검색만
            candidates += Intent(Intent.ACTION_VIEW, Uri.parse("kakaomap://search?q=${Uri.encode(destinationName)}"))
                .setPackage("com.kakao.kakaomap")
            candidates += Intent(Intent.ACTION_VIEW, Uri.parse("https://map.kakao.com/link/search/${Uri.encode(destinationName)}"))
        }

        for (intent in candidates) {
            // Starting an activity from a non-Activity context requires NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                context.startActivity(intent)
                // The first candidate that launches ends the loop, so later candidates are never
                // started.
                return ActionResult(true, "${destinationName}으로 길 안내를 시작합니다.")
            } catch (e: Exception) { /* 다음 후보 시도 */ }
        }
        // This is reached only when every candidate threw.
        return ActionResult(false, "지도 앱을 열 수 없습니다. 카카오맵 또는 네이버맵을 설치해주세요.")
    }
}
