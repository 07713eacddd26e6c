// Stand-in for ksoap2-android's org.ksoap2.SoapEnvelope (not served by the Maven registries):
// only the members WebService uses, plus the SOAP 1.1 envelope writing and reading that
// HttpTransportSE needs.
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds and reads whole SOAP 1.1 documents: write() returns the request as a String and parse()
 * reads a response from an InputStream with a DOM parser, whereas the library's SoapEnvelope
 * writes to an XmlSerializer and reads from an XmlPullParser.
 */
public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    public int version;
    public Object bodyIn;
    public Object bodyOut;
    public String encodingStyle;

    public SoapEnvelope(int version) {
        this.version = version;
    }

    /** The whole request document, SOAP 1.1. */
    public String write() {
        // The SOAP 1.1 envelope namespace is written whatever version holds; the library takes the
        // namespace from the version, so VER12 there gets the SOAP 1.2 one.
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<v:Envelope xmlns:i=\"").append(XSI).append("\" xmlns:d=\"").append(XSD)
          .append("\" xmlns:c=\"").append(ENC).append("\" xmlns:v=\"").append(ENV).append("\"");
        if (encodingStyle != null) {
            sb.append(" v:encodingStyle=\"").append(escape(encodingStyle)).append("\"");
        }
        sb.append("><v:Header />");
        sb.append("<v:Body>");
        writeBody(sb);
        sb.append("</v:Body></v:Envelope>");
        return sb.toString();
    }

    protected void writeBody(StringBuilder sb) {
        if (bodyOut != null) {
            sb.append(escape(bodyOut.toString()));
        }
    }

    /** Reads a response document: bodyIn becomes the body's first element, or a SoapFault. */
    public void parse(InputStream in) throws IOException {
        Document doc;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            doc = f.newDocumentBuilder().parse(in);
        } catch (Exception e) {
            throw new IOException("Unreadable SOAP response: " + e.getMessage(), e);
        }
        Element envelope = doc.getDocumentElement();
        if (!"Envelope".equals(envelope.getLocalName()) || !ENV.equals(envelope.getNamespaceURI())) {
            throw new IOException("Not a SOAP 1.1 envelope: " + envelope.getNodeName());
        }
        Element body = null;
        for (Node n = envelope.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "Body".equals(n.getLocalName())) {
                body = (Element) n;
            }
        }
        if (body == null) {
            throw new IOException("SOAP envelope has no Body");
        }
        Element first = firstElement(body);
        if (first == null) {
            bodyIn = null;
        } else if ("Fault".equals(first.getLocalName()) && ENV.equals(first.getNamespaceURI())) {
            bodyIn = new SoapFault(childText(first, "faultcode"), childText(first, "faultstring"),
                    childText(first, "faultactor"));
        } else {
            bodyIn = parseBody(first);
        }
    }

    protected Object parseBody(Element element) {
        return element.getTextContent();
    }

    protected static Element firstElement(Node parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String childText(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName.equals(n.getLocalName())) {
                return n.getTextContent();
            }
        }
        return null;
    }

    protected static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '&': sb.append("&amp;"); break;
            case '"': sb.append("&quot;"); break;
            case '\r': sb.append("&#13;"); break;
            default: sb.append(ch);
            }
        }
        return sb.toString();
    }
}
