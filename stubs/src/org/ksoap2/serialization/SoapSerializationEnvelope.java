package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

/**
 * Stand-in for ksoap2's envelope: the request is a SoapObject, the response a SoapPrimitive.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    public Object getResponse() {
        return bodyIn;
    }
}
