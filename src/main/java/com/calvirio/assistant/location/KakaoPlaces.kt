/*
 * Queries the Kakao Local place-search API around a location and turns the JSON reply into lists
 * of Place sorted by distance. searchKeyword and searchCategory build query parameters and hand
 * them to the shared request function. request uses the proxy when one is set, otherwise calls the
 * API directly with an Authorization header, and returns a Failure without touching the network
 * when both settings are blank. searchGasOrEv filters category results by name, and describe turns
 * a list into a spoken-style Korean summary. Errors come back as Result.Failure values, not
 * exceptions.
 */
package com.calvirio.assistant.location

import android.location.Location

import com.calvirio.assistant.BuildConfig

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * 카카오 로컬(장소) API — 현위치 기반 맛집 / 근처 주유소·충전소 조회.
 *
 * 우선순위: 프록시 우선, 비어 있으면 직접, 둘 다 비면 안내 메시지.
 */
object KakaoPlaces {

    // 카카오 로컬 카테고리 그룹 코드
    const val CATEGORY_FOOD = "FD6"
    const val CATEGORY_GAS_EV = "OL7"   // 주유소/충전소

    sealed interface Result {
        data class Success(val places: List<Place>) : Result
        data class Failure(val message: String) : Result
    }

    /** 근처 주유소 / 충전소 최대 5개.
     *  evOnly = true 면 전기차 충전소 위주로 필터. */
    suspend fun searchGasOrEv(from: Location, evOnly: Boolean): Result {
        // 카테고리 검색 후 이름 휴리스틱으로 거친 필터.
        val all = searchCategory(CATEGORY_GAS_EV, from, size = 15)
        // A Failure is passed through unchanged, so the caller sees the original message.
        if (all !is Result.Success) return all
        val filtered = all.places.filter { p ->
            if (evOnly) {
                p.name.contains("충전") || p.name.contains("전기") ||
                        p.name.uppercase().contains("EV")
            } else {
                // Outside EV mode a name is dropped only if it contains "충전" without "주유", so a
                // combined "주유·충전소" is kept.
                !p.name.contains("충전") || p.name.contains("주유")
            }
        }.take(5)
        // Up to 15 results are fetched so that at least some remain after filtering.
        return Result.Success(filtered)
    }

    /** 키워드 검색 ("근처 스타벅스" 같은 자유 형) */
    suspend fun searchKeyword(query: String, from: Location?, size: Int = 5): Result {
        val params = mutableMapOf("query" to query, "size" to size.toString())
        // Without a location the keyword search runs with no centre or radius, and every Place
        // gets a null distance.
        if (from != null) {
            // x/y 는 카카오가 (longitude latitude) 순서
            params["x"] = from.longitude.toString()
            params["y"] = from.latitude.toString()
            // The keyword radius is 5000 m, wider than the 3000 m used by category search.
            params["radius"] = "5000"
        }
        return request(kind = "keyword", params = params, from = from)
    }

    /** 카테고리 검색 (근처 N개) */
    suspend fun searchCategory(
        code: String, from: Location, size: Int = 5,
    ): Result {
        val params = mutableMapOf(
            "category_group_code" to code,
            "x" to from.longitude.toString(),
            "y" to from.latitude.toString(),
            "radius" to "3000",
            "size" to size.toString(),
            "sort" to "distance",
        )
        return request(kind = "category", params = params, from = from)
    }

    private suspend fun request(
        kind: String,
        params: Map<String, String>,
        from: Location?,
    ): Result = withContext(Dispatchers.IO) {
        // 프록시 주소와 API 키 (빌드 설정값)
        val proxyBase = BuildConfig.PROXY_BASE_URL.trim()
        val apiKey = BuildConfig.KAKAO_REST_API_KEY.trim()

        val headers = mutableMapOf<String, String>()
        // Only values are URL-encoded, and URLEncoder turns spaces into "+", so keys must already
        // be URL-safe.
        val q = params.entries
            .joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
        // The proxy wins over the direct key, and the proxy path carries no Authorization header.
        val url = when {
            proxyBase.isNotBlank() -> {
                "${proxyBase.trimEnd('/')}/kakao/$kind?$q"
            }
            apiKey.isNotBlank() -> {
                val endpoint = if (kind == "keyword") "search/keyword.json"
                               else "search/category.json"
                headers["Authorization"] = "KakaoAK $apiKey"
                "https://dapi.kakao.com/v2/local/$endpoint?$q"
            }
            else -> return@withContext Result.Failure(
                "지도 API 키가 설정되지 않았습니다. 설정 파일(gradle.properties.local 또는 프록시)을 확인해주세요."
            )
        }

        try {
            // Timeouts are in milliseconds, so a stalled connect or read ends after 8 seconds and
            // is caught below as a Failure.
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 8000
                readTimeout = 8000
                headers.forEach { (k, v) -> setRequestProperty(k, v) }
            }
            // For a 4xx or 5xx status, getInputStream throws an IOException, which the catch turns
            // into a Failure.
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(body)
            // A reply with no "documents" array becomes a Failure, but an empty array becomes
            // Success with an empty list.
            val docs = json.optJSONArray("documents")
                ?: return@withContext Result.Failure("주변에서 찾지 못했습니다.")

            val places = (0 until docs.length()).mapNotNull { i ->
                val o = docs.getJSONObject(i)
                // Entries whose coordinates are missing or not numeric are skipped instead of
                // failing the whole search.
                val lat = o.optString("y").toDoubleOrNull() ?: return@mapNotNull null
                val lng = o.optString("x").toDoubleOrNull() ?: return@mapNotNull null
                // The road address is used when present, and the lot-number address is the
                // fallback when it is blank.
                Place(
                    o.optString("place_name"),
                    o.optString("road_address_name")
                        .ifBlank { o.optString("address_name") },
                    o.optString("phone"),
                    lat, lng,
                    from?.let { distanceMeters(it.latitude, it.longitude, lat, lng) },
                )
            }.sortedBy { it.distanceMeters ?: Int.MAX_VALUE }

            Result.Success(places)
        } catch (e: Exception) {
            Result.Failure("장소 검색에 실패했습니다: ${e.message}")
        }
    }

    /** Haversine 거리 (m). 외부에서 재사용 가능. */
    fun distanceMeters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Int {
        val r = 6_371_000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = kotlin.math.sin(dLat / 2).let { it * it } +
                kotlin.math.cos(Math.toRadians(lat1)) * kotlin.math.cos(Math.toRadians(lat2)) *
                kotlin.math.sin(dLng / 2).let { it * it }
        // For example, 0.01° of latitude gives 6,371,000 × 0.00017453 ≈ 1111.9, which toInt
        // truncates to 1111 m.
        return (r * 2 * kotlin.math.atan2(kotlin.math.sqrt(a), kotlin.math.sqrt(1 - a))).toInt()
    }

    /** 검색 결과(최대 3개) 한 줄 요약. */
    fun describe(places: List<Place>): String {
        if (places.isEmpty()) return "주변에서 찾지 못했습니다."
        val sb = StringBuilder()
        sb.append("찾았습니다. ")
        places.take(3).forEachIndexed { i, p ->
            val dist = p.distanceMeters?.let {
                // For example, 1500 gives "약 1.5킬로미터" and 999 gives "약 999미터".
                if (it >= 1000) "약 %.1f킬로미터".format(it / 1000.0) else "약 ${it}미터"
            } ?: ""
            sb.append("${i + 1}번째, ${p.name}")
            if (dist.isNotEmpty()) sb.append(", $dist")
            sb.append(". ")
        }
        sb.append("자세한 위치는 화면에 표시했습니다.")
        return sb.toString()
    }
}
