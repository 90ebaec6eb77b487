/*
 * Compile-time stand-in for the phone's hidden telephony interface, holding only the method that
 * Call_recever calls. On a phone the system's own com.android.internal.telephony.ITelephony is the
 * class that is loaded, so this file only lets the code compile.
 */
package com.android.internal.telephony;

/**
 * Unlike the system's AIDL-generated interface, this stub does not extend android.os.IInterface
 * and has no Stub class.
 */
public interface ITelephony {
    boolean endCall();
}
