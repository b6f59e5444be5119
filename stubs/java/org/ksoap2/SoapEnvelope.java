// Stand-in for ksoap2's SoapEnvelope (not served): the SOAP version and the body sent and received;
// subclasses write and read the body.
package org.ksoap2;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public abstract class SoapEnvelope {
    public static final int VER12 = 120;
    public static final String ENV11 = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String ENV12 = "http://www.w3.org/2003/05/soap-envelope";

    public int version;
    public Object bodyOut;
    public Object bodyIn;

    public SoapEnvelope(int version) {
        this.version = version;
    }

    public String getEnvelopeNamespace() {
        return version >= VER12 ? ENV12 : ENV11;
    }

    /** Appends the whole envelope to out. */
    public void write(StringBuilder out) {
        out.append("<soap:Envelope xmlns:soap=\"").append(getEnvelopeNamespace()).append("\"><soap:Body>");
        writeBody(out);
        out.append("</soap:Body></soap:Envelope>");
    }

    /** Reads a reply envelope up to its Body, hands the Body to parseBody; a Fault becomes an IOException. */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG && "Body".equals(parser.getName())
                    && getEnvelopeNamespace().equals(parser.getNamespace())) {
                if (parser.nextTag() == XmlPullParser.START_TAG && "Fault".equals(parser.getName())) {
                    throw new IOException("SOAP fault: " + faultText(parser));
                }
                parseBody(parser);
                return;
            }
        }
        throw new XmlPullParserException("no SOAP Body in the reply");
    }

    private static String faultText(XmlPullParser parser) throws IOException, XmlPullParserException {
        StringBuilder text = new StringBuilder();
        for (int depth = 1; depth > 0; ) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) depth++;
            else if (event == XmlPullParser.END_TAG) depth--;
            else if (event == XmlPullParser.TEXT) text.append(parser.getText().trim()).append(' ');
            else if (event == XmlPullParser.END_DOCUMENT) break;
        }
        return text.toString().trim();
    }

    protected abstract void writeBody(StringBuilder out);

    /** Called with the parser on the Body's first child tag (or the Body's end tag when it is empty). */
    protected abstract void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException;
}
