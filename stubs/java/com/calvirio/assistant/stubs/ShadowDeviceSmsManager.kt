/*
 * Device stand-in: the phone's SMS radio. Robolectric's ShadowSmsManager records what is sent;
 * this adds the one subscription the phone has, so dividing a message needs no telephony service.
 */
package com.calvirio.assistant.stubs

import android.telephony.SmsManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSmsManager

@Implements(SmsManager::class)
class ShadowDeviceSmsManager : ShadowSmsManager() {
    @Implementation
    protected fun getSubscriptionId(): Int = 1
}
