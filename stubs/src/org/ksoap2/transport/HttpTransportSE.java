/*
 * Builds a SOAP request from the envelope, posts it and reduces the reply to the first result
 * element's direct text; unlike ksoap2, it ignores the envelope's version and dotNet settings.
 */
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for ksoap2's HTTP transport: POSTs the envelope to the URL with the SOAPAction and
 * reads the reply's result into envelope.bodyIn (header elements into headerIn). An HTTP error or
 * a SOAP fault throws.
 */
public class HttpTransportSE {

    private final String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
        connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(request(envelope));
        }
        int status = connection.getResponseCode();
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (in == null) {
            throw new IOException("HTTP " + status);
        }
        KXmlParser parser = new KXmlParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, null);
        Document document = new Document();
        try {
            document.parse(parser);
        } finally {
            in.close();
        }
        Element root = document.getRootElement();
        int header = root.indexOf(SoapEnvelope.ENV, "Header", 0);
        envelope.headerIn = header < 0 ? new Element[0] : elements(root.getElement(header)).toArray(new Element[0]);
        Element response = elements(root.getElement(SoapEnvelope.ENV, "Body")).get(0);
        if ("Fault".equals(response.getName())) {
            throw new IOException("SOAP fault: " + text(response.getElement(null, "faultstring")));
        }
        if (status >= 400) {
            throw new IOException("HTTP " + status);
        }
        List<Element> results = elements(response);
        // This is always a SoapPrimitive holding only the first result element's own text, or
        // empty if there is none, while ksoap2 can return a SoapObject for a structured result.
        envelope.bodyIn = new SoapPrimitive(results.isEmpty() ? "" : text(results.get(0)));
    }

    private static byte[] request(SoapEnvelope envelope) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        KXmlSerializer xml = new KXmlSerializer();
        xml.setOutput(bytes, "UTF-8");
        xml.startDocument("UTF-8", null);
        xml.setPrefix("v", SoapEnvelope.ENV);
        // Always writes the SOAP 1.1 namespace, whereas ksoap2 chooses the envelope namespace from
        // the version given to the envelope.
        xml.startTag(SoapEnvelope.ENV, "Envelope");
        xml.startTag(SoapEnvelope.ENV, "Header");
        if (envelope.headerOut != null) {
            for (Element element : envelope.headerOut) {
                element.write(xml);
            }
        }
        xml.endTag(SoapEnvelope.ENV, "Header");
        xml.startTag(SoapEnvelope.ENV, "Body");
        SoapObject body = (SoapObject) envelope.bodyOut;
        xml.setPrefix("n0", body.namespace);
        xml.startTag(body.namespace, body.name);
        for (Map.Entry<String, Object> property : body.properties.entrySet()) {
            xml.startTag(null, property.getKey());
            // Each value is written as its String.valueOf text, so a nested SoapObject does not
            // become child elements as it does in ksoap2.
            xml.text(String.valueOf(property.getValue()));
            xml.endTag(null, property.getKey());
        }
        xml.endTag(body.namespace, body.name);
        xml.endTag(SoapEnvelope.ENV, "Body");
        xml.endTag(SoapEnvelope.ENV, "Envelope");
        xml.endDocument();
        return bytes.toByteArray();
    }

    private static List<Element> elements(Element parent) {
        List<Element> elements = new ArrayList<>();
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getType(i) == Node.ELEMENT) {
                elements.add(parent.getElement(i));
            }
        }
        return elements;
    }

    private static String text(Element element) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < element.getChildCount(); i++) {
            if (element.getType(i) == Node.TEXT) {
                text.append(element.getText(i));
            }
        }
        return text.toString();
    }
}
