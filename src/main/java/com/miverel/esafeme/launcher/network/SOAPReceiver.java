/*
 * Passes results from SOAPHelper to a listener set with setReceiver, on the thread of the Handler
 * given at construction, and defines the status codes used in those results.
 */
package com.miverel.esafeme.launcher.network;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class SOAPReceiver extends ResultReceiver {

    public static final int STATUS_ERROR    = 2;
    public static final int STATUS_FINISHED = 1;
    public static final int STATUS_RUNNING  = 0;

    private Receiver receiver;

    public SOAPReceiver(Handler handler) {
        super(handler);
    }

    public void setReceiver(Receiver receiver) {
        this.receiver = receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // A result that arrives while no listener is set is dropped.
        if (receiver != null) {
            receiver.onReceiveResult(resultCode, resultData);
        }
    }

    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }

}
