/*
 * Fetches a one-off device location through the fused location provider. hasPermission gates
 * currentLocation, which first asks for a fresh high-accuracy fix and, if that yields null, falls
 * back to the last known location. Every failure path ends in null rather than an exception. The
 * private awaitNullable extension turns a Play services Task into a suspend call for both lookups.
 */
package com.calvirio.assistant.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.Task
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/** 사용자의 현재 위치(위도/경도)를 얻는 헬퍼. */
object LocationHelper {

    /**
     * Either a fine or a coarse grant is enough, so an app with only coarse access still gets true
     * here.
     */
    fun hasPermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
    }

    /** 현재 위치를 한 번 가져온다. 권한이 없거나 실패하면 null. */
    @SuppressLint("MissingPermission")
    suspend fun currentLocation(context: Context): Location? {
        if (!hasPermission(context)) return null
        val client = LocationServices.getFusedLocationProviderClient(context)
        return try {
            val current = client.getCurrentLocation(
                Priority.PRIORITY_HIGH_ACCURACY,
                CancellationTokenSource().token
            ).awaitNullable()
            // If the fresh fix is null, the cached last location is used instead, and that can
            // also be null.
            current ?: client.lastLocation.awaitNullable()
        } catch (e: Exception) {
            null
        }
    }

    // 실패 시 예외 대신 null로 재개한다.
    private suspend fun <T> Task<T?>.awaitNullable(): T? =
        suspendCancellableCoroutine { cont ->
            addOnSuccessListener { if (cont.isActive) cont.resume(it) }
            // A failed task resumes with null so the caller can fall back. The isActive check
            // avoids resuming a continuation that was already cancelled.
            addOnFailureListener { if (cont.isActive) cont.resume(null) }
        }
}
