/*
 * Holds one shared reference to a ringing call that the companion can answer. onCallAdded attaches
 * the shared callback and records a call that is already ringing. The callback records calls that
 * start ringing later and clears them when they disconnect. onCallRemoved detaches the callback
 * and clears the reference. Only one call is kept, so a newer ringing call replaces an older one.
 */
package com.calvirio.assistant.telephony

import android.telecom.Call
import android.telecom.InCallService

/**
 * InCallService that receives the device's calls from the system.
 *
 * We track the currently ringing Call here so CallManager.answerCall can
 * answer it.
 */
class CalvirioInCallService : InCallService() {

    companion object {
        /**
         * It is written by service callbacks and read by CallManager through the companion, so the
         * field is volatile to make writes visible across threads.
         */
        @Volatile
        private var currentCall: Call? = null

        fun isRinging(): Boolean = currentCall?.state == Call.STATE_RINGING

        /** Answer the currently ringing call, if any. Returns true on success. */
        fun answerCurrentCall(): Boolean {
            val call = currentCall ?: return false
            // The state is checked again because the call may have been answered or ended since it
            // was stored.
            return if (call.state == Call.STATE_RINGING) {
                try {
                    // The call is answered as audio only, never with video.
                    call.answer(android.telecom.VideoProfile.STATE_AUDIO_ONLY)
                    true
                } catch (_: Exception) {
                    false
                }
            } else {
                false
            }
        }
    }

    private val callback = object : Call.Callback() {
        override fun onStateChanged(call: Call, state: Int) {
            if (state == Call.STATE_RINGING) currentCall = call
            // DISCONNECTING is included so the reference is dropped before the call fully ends.
            if (state == Call.STATE_DISCONNECTED ||
                state == Call.STATE_DISCONNECTING
            ) {
                // The identity check stops an unrelated call that ends from clearing the one still
                // ringing.
                if (currentCall === call) currentCall = null
            }
        }
    }

    override fun onCallAdded(call: Call) {
        super.onCallAdded(call)
        call.registerCallback(callback)
        if (call.state == Call.STATE_RINGING) {
            currentCall = call
        }
    }

    override fun onCallRemoved(call: Call) {
        super.onCallRemoved(call)
        call.unregisterCallback(callback)
        // This clears the reference even if no disconnect callback arrived first.
        if (currentCall === call) currentCall = null
    }
}
