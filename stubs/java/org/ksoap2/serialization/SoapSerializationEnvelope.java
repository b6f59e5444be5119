// Stand-in for ksoap2's SoapSerializationEnvelope (not served): writes a SoapObject request as the
// Body and reads the reply's result element as a SoapPrimitive.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /** .NET style: properties take the request's namespace instead of none. */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** The reply's result: the first child of the response element, or null when it has none. */
    public Object getResponse() {
        return bodyIn;
    }

    @Override
    protected void writeBody(StringBuilder out) {
        SoapObject request = (SoapObject) bodyOut;
        out.append('<').append(request.name).append(" xmlns=\"").append(escape(request.namespace)).append("\">");
        for (int i = 0; i < request.propertyNames.size(); i++) {
            String name = request.propertyNames.get(i);
            Object value = request.propertyValues.get(i);
            out.append('<').append(name).append(dotNet ? "" : " xmlns=\"\"");
            if (value == null) {
                out.append("/>");
            } else {
                out.append('>').append(escape(value.toString())).append("</").append(name).append('>');
            }
        }
        out.append("</").append(request.name).append('>');
    }

    @Override
    protected void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        bodyIn = null;
        if (parser.getEventType() != XmlPullParser.START_TAG) return;
        if (parser.nextTag() == XmlPullParser.START_TAG) {
            bodyIn = new SoapPrimitive(parser.nextText());
        }
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
