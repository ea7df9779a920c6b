package com.calvirio.assistant.location

/** 장소 한 곳의 정보. */
data class Place(
    val name: String,
    val roadAddress: String,
    val phone: String,
    val latitude: Double,
    val longitude: Double,
    val distanceMeters: Int? // 내 위치에서의 거리(미터, nullable)
)
