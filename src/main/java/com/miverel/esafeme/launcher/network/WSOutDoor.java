/*
 * Makes a two-step call: send first calls GEN_Register with an encrypted identifier built from the
 * current UTC time, and takes the returned text as a token. handleToken adds that token as
 * "sJeton" to the caller's parameter map, then calls the caller's function with that map.
 * handleData or handleError then passes the result or the error text to the caller's Receiver.
 * Both steps go through SOAPHelper, and their callbacks run on the Handler created in the thread
 * that called send.
 */
package com.miverel.esafeme.launcher.network;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.miverel.esafeme.launcher.util.Encryption;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.TimeZone;

public class WSOutDoor {

    private static final String TAG = "WSOutDoor";

    private Context context;
    private HashMap<String, String> params;
    private Receiver receiver;
    private String server;
    private String function;

    public interface Receiver {
        void onDataReceived(String data);
        void onErrorReceived(String error);
    }

    public WSOutDoor(Context context, String server, String function, HashMap<String, String> params, Receiver receiver) {
        this.context = context;
        this.server = server;
        this.function = function;
        this.params = params;
        this.receiver = receiver;
    }

    /**
     * new Handler() binds to the calling thread's Looper, so send must run on a thread that has
     * one, such as the main thread.
     */
    public void send() {
        // This local map hides the field; the registration call sends only the identifier, not the
        // caller's parameters.
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("sIdentifiant", Encryption.encrypt(getIdentifier()));

        final SOAPReceiver receiver = new SOAPReceiver(new Handler());
        receiver.setReceiver(new SOAPReceiver.Receiver() {

            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                switch (resultCode) {
                    case SOAPReceiver.STATUS_ERROR:
                        handleError(resultData);
                        break;

                    case SOAPReceiver.STATUS_FINISHED:
                        handleToken(resultData);
                        break;
                }
            }

        });
        SOAPHelper.startService(context, server, "GEN_Register", params, receiver);
    }

    private void handleToken(Bundle resultData) {
        if (resultData != null) {
            String data = resultData.getString("data");
            // A null or empty token ends the exchange with no callback to the caller.
            if (!TextUtils.isEmpty(data)) {
                // This changes the map the caller passed in; a second send overwrites the earlier
                // token.
                this.params.put("sJeton", data);

                final SOAPReceiver receiver = new SOAPReceiver(new Handler());
                receiver.setReceiver(new SOAPReceiver.Receiver() {

                    @Override
                    public void onReceiveResult(int resultCode, Bundle resultData) {
                        switch (resultCode) {
                            case SOAPReceiver.STATUS_ERROR:
                                handleError(resultData);
                                break;

                            case SOAPReceiver.STATUS_FINISHED:
                                handleData(resultData);
                                break;
                        }
                    }
                });
                SOAPHelper.startService(context, server, function, params, receiver);
            }
        }
    }

    private void handleData(Bundle resultData) {
        if (resultData != null) {
            String data = resultData.getString("data");
            // A null result gives no callback.
            if (data != null) {
                if (receiver != null) {
                    receiver.onDataReceived(data);
                }
            }
        }
    }

    private void handleError(Bundle resultData) {
        if (resultData != null) {
            // The error text may be null and is still forwarded.
            String data = resultData.getString("response");
            if (receiver != null) {
                receiver.onErrorReceived(data);
            }
        }
    }

    /**
     * Builds a fixed prefix, the UTC date and hour, then the minute rounded down to ten. At 14:37
     * UTC, "mm" gives "37", 37 / 10 is 3, and the text ends in "- 14" + "3" + "0", i.e. "- 1430".
     * The result therefore changes every ten minutes.
     */
    private String getIdentifier() {
        // The time is read once so the minute and the hour come from the same instant.
        long millis = System.currentTimeMillis();

        SimpleDateFormat tminString = new SimpleDateFormat("mm");
        tminString.setTimeZone(TimeZone.getTimeZone("UTC"));
        String tmin = tminString.format(millis);
        int iMin = Integer.parseInt(tmin);

        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd - HH");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        String printsDateTime = formatter.format(millis);

        // Minutes are truncated to the lower ten
        String identifiant = "Bienvenue chez EXAMPLECORP le " + printsDateTime + (iMin / 10) + "0";

        return identifiant;
    }

}
