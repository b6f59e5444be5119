// Stand-in for ksoap2's SoapPrimitive (not served): the text of one element of a SOAP reply.
package org.ksoap2.serialization;

public class SoapPrimitive {
    final String value;

    public SoapPrimitive(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
