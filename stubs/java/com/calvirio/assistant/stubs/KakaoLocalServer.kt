/*
 * Stand-in for the Kakao Local place-search server (behind the app's proxy), which can't be had here.
 * It answers GET /kakao/keyword and /kakao/category, the proxy paths KakaoPlaces requests, computed from
 * the place list kakao-places.tsv shipped beside it: keyword matches a place's name or words, category
 * its group code; x/y with radius keep places within that many metres, nearest first, at most size.
 */
package com.calvirio.assistant.stubs

import com.calvirio.assistant.location.KakaoPlaces
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder

object KakaoLocalServer {
    private class Row(val cols: List<String>) {
        val name get() = cols[0]
        val code get() = cols[1]
        val words get() = cols[2]
        val x get() = cols[6].toDouble()
        val y get() = cols[7].toDouble()
    }

    private val rows: List<Row> by lazy {
        javaClass.getResource("/kakao-places.tsv")!!.readText().lines()
            .filter { it.isNotBlank() && !it.startsWith("#") }
            .map { Row(it.split("\t")) }
    }
    private var server: HttpServer? = null

    /** Starts once, on the port of the given base URL (the build's PROXY_BASE_URL), on 127.0.0.1. */
    @Synchronized
    fun start(baseUrl: String) {
        if (server != null) return
        server = HttpServer.create(InetSocketAddress("127.0.0.1", URI(baseUrl).port), 0).apply {
            createContext("/kakao/") { ex ->
                val kind = ex.requestURI.path.removePrefix("/kakao/")
                val q = (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
                    .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
                val (status, body) = when (kind) {
                    "keyword", "category" -> 200 to JSONObject().put("documents", JSONArray(search(kind, q))).toString()
                    else -> 404 to "{}"
                }
                val bytes = body.toByteArray()
                ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
                ex.sendResponseHeaders(status, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            start()
        }
    }

    private fun search(kind: String, q: Map<String, String>): List<JSONObject> {
        val x = q["x"]?.toDoubleOrNull()
        val y = q["y"]?.toDoubleOrNull()
        val radius = q["radius"]?.toDoubleOrNull()
        val terms = q["query"].orEmpty().split(" ").filter { it.isNotBlank() && it != "맛집" && it != "근처" }
        return rows.asSequence()
            .filter { r ->
                if (kind == "category") r.code == q["category_group_code"]
                else terms.isNotEmpty() && terms.all { t -> r.name.contains(t) || r.words.split(" ").any { it.contains(t) || t.contains(it) } }
            }
            .map { r -> r to if (x != null && y != null) KakaoPlaces.distanceMeters(y, x, r.y, r.x) else null }
            .filter { (_, d) -> radius == null || d == null || d <= radius }
            .sortedBy { (_, d) -> d ?: 0 }
            .take(q["size"]?.toIntOrNull() ?: 15)
            .map { (r, d) ->
                JSONObject().put("place_name", r.name).put("category_group_code", r.code)
                    .put("road_address_name", r.cols[3]).put("address_name", r.cols[4]).put("phone", r.cols[5])
                    .put("x", r.cols[6]).put("y", r.cols[7]).put("distance", d?.toString() ?: "")
            }.toList()
    }
}
