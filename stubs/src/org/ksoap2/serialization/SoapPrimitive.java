package org.ksoap2.serialization;

/**
 * Stand-in for ksoap2's SoapPrimitive: the text of a result element.
 */
public class SoapPrimitive {

    private final String value;

    public SoapPrimitive(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
