/*
 * Runs SOAP 1.0 calls on the IntentService worker thread, one queued Intent at a time, and reports
 * each outcome through a ResultReceiver. startService packs the server host, operation name,
 * string parameters and receiver into an Intent. onHandleIntent turns them into a request in a
 * fixed namespace, posts it over HTTPS to a fixed path on that host, and sends back either the
 * response text under "data" or the exception text under "response". Headers returned by a
 * successful call are kept in a static field and sent as outgoing headers on later calls.
 */
package com.miverel.esafeme.launcher.network;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.kxml2.kdom.Element;

public class SOAPHelper extends IntentService {
    private static final String TAG = "SOAPHelper";

    private static final String NAMESPACE = "urn:WS_OutDoor";
    private static final String URL = "/WS_OUTDOOR_WEB/awws/WS_OutDoor.awws";
    private static final String ACTION_SEND = "com.miverel.esafeme.launcher.action.SEND";

    private static final String EXTRA_SERVER = "com.miverel.esafeme.launcher." + TAG + ".extra.SERVER";
    private static final String EXTRA_FUNCTION = "com.miverel.esafeme.launcher." + TAG + ".extra.FUNCTION";
    private static final String EXTRA_PARAMS = "com.miverel.esafeme.launcher." + TAG + ".extra.PARAMS";
    private static final String EXTRA_RECEIVER = "com.miverel.esafeme.launcher." + TAG + ".extra.RECEIVER";

    /**
     * Response headers from the most recent successful call; null until one succeeds. Being
     * static, it outlives each service instance, so every later request carries them.
     */
    private static Element[] header;

    /**
     * Starts this service to perform action Send with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startService(Context context, String server, String function, HashMap<String, String> params, SOAPReceiver receiver) {
        Intent intent = new Intent(context, SOAPHelper.class);
        intent.setAction(ACTION_SEND);
        intent.putExtra(EXTRA_SERVER, server);
        intent.putExtra(EXTRA_FUNCTION, function);
        intent.putExtra(EXTRA_RECEIVER, receiver);
        // The map travels as a Serializable extra and is read back with getSerializableExtra in
        // onHandleIntent.
        intent.putExtra(EXTRA_PARAMS, params);
        context.startService(intent);
    }

    public SOAPHelper() {
        super("SOAPHelper");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle bundle = new Bundle();

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_SEND.equals(action)) {
                final String server = intent.getStringExtra(EXTRA_SERVER);
                final String function = intent.getStringExtra(EXTRA_FUNCTION);
                // The cast relies on the map packed by startService holding String keys and
                // values.
                final HashMap<String, String> params = (HashMap<String, String>) intent.getSerializableExtra(EXTRA_PARAMS);
                final ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RECEIVER);

                SoapObject request = new SoapObject(NAMESPACE, function);
                // With null params the request is sent with no properties.
                if (params != null) {
                    Set<String> keySet = params.keySet();
                    Iterator<String> iterator = keySet.iterator();
                    while(iterator.hasNext()) {
                        String key = iterator.next();
                        request.addProperty(key, params.get(key));
                    }
                }

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
                envelope.setOutputSoapObject(request);
                // Serialization is set for a service that is not .NET.
                envelope.dotNet = false;
                if(header != null) {
                    envelope.headerOut = header;
                }

                HttpTransportSE androidHttpTransport = new HttpTransportSE("https://" + server + URL);
                try {
                    // The SOAPAction is the namespace, a slash and the operation, e.g.
                    // "urn:WS_OutDoor/GEN_Register".
                    androidHttpTransport.call(NAMESPACE + "/" + function, envelope);

                    // A primitive response is expected; any other response type fails this cast
                    // and goes to the error path below.
                    SoapPrimitive result = (SoapPrimitive) envelope.getResponse();
                    bundle.putString("data", result.toString());
                    // Headers are replaced only after a successful call, so a failed call leaves
                    // the previous headers in place for the next request.
                    header = envelope.headerIn;

                    receiver.send(SOAPReceiver.STATUS_FINISHED, bundle);
                } catch (Exception e) {
                    // Errors use the key "response", not "data", so listeners must read the key
                    // that matches the status code.
                    bundle.putString("response", e.toString());
                    receiver.send(SOAPReceiver.STATUS_ERROR, bundle);
                }
            }
        }
    }
}
