/*
 * Tracks the phone's call state from PHONE_STATE broadcasts and tells one registered listener when
 * a call starts ringing or goes off-hook. onReceive maps the broadcast's state string to a
 * TelephonyManager call-state code and passes it to onCallStateChanged. That method drops repeats
 * of the last state and updates the in-progress flag. The flags, last state and listener are
 * static, so every instance shares them, and a listener set through any instance replaces the
 * previous one.
 */
package ru.zalmevia.mobile.webrtc.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

public class CallReceiver extends BroadcastReceiver {

    public interface OnCallReceiverListener{
        void onCallStarted(Context context);

        void onIncomingCallReceived(Context context);
    }

    private static boolean isCallInProgress;
    /**
     * Starts at 0, the value of CALL_STATE_IDLE, so an idle state reported before any other state
     * is treated as no change and ignored.
     */
    private static int lastState;
    private static OnCallReceiverListener callReceiverListener;
    private static boolean incomingCall;

    public void setOnCallReceiverListener(OnCallReceiverListener listener){
        callReceiverListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.intent.action.PHONE_STATE")) {
            String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                mMobileCallState = TelephonyManager.CALL_STATE_RINGING;
                incomingCall = true;
            } else if (phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                mMobileCallState = TelephonyManager.CALL_STATE_OFFHOOK;
                if (incomingCall) {
                    incomingCall = false;
                }
            } else if (phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                mMobileCallState = TelephonyManager.CALL_STATE_IDLE;
                if (incomingCall) {
                    incomingCall = false;
                }
            }

            // A state string other than the three handled leaves mMobileCallState unchanged, so
            // the last code set on this instance (0, idle, for a new one) is passed on and may be
            // filtered as a repeat.
            onCallStateChanged(context, mMobileCallState);
        }
    }


    private int mMobileCallState = 0;
    public void onCallStateChanged(Context context, int i) {
        if(lastState == i){
            //No change, debounce extras
            return;
        }
        // Ringing reports an incoming call and off-hook reports a started call with no check of
        // incomingCall. Idle only clears the in-progress flag and notifies no one.
        switch (i) {
            case TelephonyManager.CALL_STATE_RINGING:
                isCallInProgress = false;

                incomingCall = true;

                if(callReceiverListener != null){
                    callReceiverListener.onIncomingCallReceived(context);
                }
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                isCallInProgress = true;
                if(callReceiverListener != null)
                    callReceiverListener.onCallStarted(context);
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                //Went to idle-  this is the end of a call
                isCallInProgress = false;
                break;
        }
        lastState = i;
    }

    /**
     * Reads the shared static flag, so any instance returns the same answer.
     */
    public boolean getIsCallInProgress(){
        return isCallInProgress;
    }
}
