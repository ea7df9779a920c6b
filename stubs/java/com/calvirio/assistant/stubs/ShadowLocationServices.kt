/*
 * Stand-in for Google Play services' fused location service, which can't run here: a Robolectric
 * shadow of LocationServices whose client answers getCurrentLocation and getLastLocation from the
 * location set on the device stand-in (Device.location), and with null when none is set.
 */
package com.calvirio.assistant.stubs

import android.content.Context
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.lang.reflect.Proxy

@Implements(LocationServices::class)
object ShadowLocationServices {
    @JvmStatic
    @Implementation
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(FusedLocationProviderClient::class.java)) { _, method, _ ->
            when (method.name) {
                "getCurrentLocation", "getLastLocation" -> Tasks.forResult(Device.location)
                else -> throw UnsupportedOperationException(method.name)
            }
        } as FusedLocationProviderClient
}
