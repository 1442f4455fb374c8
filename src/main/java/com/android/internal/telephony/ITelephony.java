package com.android.internal.telephony;

/**
 * The platform's hidden telephony interface, declared here with the one method the app calls.
 */
public interface ITelephony {
    boolean endCall();
}
