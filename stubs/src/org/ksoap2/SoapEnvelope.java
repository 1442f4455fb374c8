package org.ksoap2;

import org.kxml2.kdom.Element;

/**
 * Stand-in for ksoap2 (not served by the registry): a SOAP 1.1 envelope with header elements in
 * and out and the body object in and out.
 */
public class SoapEnvelope {

    public static final int VER10 = 100;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public final int version;
    public Element[] headerIn;
    public Element[] headerOut;
    public Object bodyIn;
    public Object bodyOut;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
