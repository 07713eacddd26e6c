// Stand-in for ksoap2-android's org.ksoap2.serialization.SoapSerializationEnvelope: writes the
// output SoapObject as a document/literal body (dotNet style: the method element declares its
// namespace as the default one, so child elements are in it) and reads the response body into
// SoapObjects. Leaf values come back as Strings; an empty leaf without xsi:type as an empty
// SoapObject "anyType"; an xsi:nil element as null.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope extends SoapEnvelope {
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    @Override
    protected void writeBody(StringBuilder sb) {
        if (!(bodyOut instanceof SoapObject)) {
            super.writeBody(sb);
            return;
        }
        SoapObject so = (SoapObject) bodyOut;
        if (dotNet) {
            sb.append('<').append(so.getName()).append(" xmlns=\"").append(escape(so.getNamespace())).append("\">");
            writeProperties(sb, so);
            sb.append("</").append(so.getName()).append('>');
        } else {
            sb.append("<n0:").append(so.getName()).append(" xmlns:n0=\"").append(escape(so.getNamespace())).append("\">");
            writeProperties(sb, so);
            sb.append("</n0:").append(so.getName()).append('>');
        }
    }

    private void writeProperties(StringBuilder sb, SoapObject so) {
        for (int i = 0; i < so.getPropertyCount(); i++) {
            PropertyInfo p = so.getPropertyInfo(i);
            Object v = p.getValue();
            String name = p.getName();
            if (v == null) {
                sb.append('<').append(name).append(" i:nil=\"true\" />");
            } else if (v instanceof SoapObject) {
                SoapObject child = (SoapObject) v;
                sb.append('<').append(name).append(" i:type=\"n1:").append(child.getName())
                  .append("\" xmlns:n1=\"").append(escape(child.getNamespace())).append("\">");
                writeProperties(sb, child);
                sb.append("</").append(name).append('>');
            } else {
                sb.append('<').append(name).append(" i:type=\"d:").append(xsdType(v)).append("\">")
                  .append(escape(v.toString())).append("</").append(name).append('>');
            }
        }
    }

    private static String xsdType(Object v) {
        if (v instanceof String) return "string";
        if (v instanceof Integer) return "int";
        if (v instanceof Long) return "long";
        if (v instanceof Boolean) return "boolean";
        // Double and Float are written as xsd:double and xsd:float with nothing registered; the
        // library throws "Cannot serialize" for them unless a MarshalFloat is registered.
        if (v instanceof Double) return "double";
        if (v instanceof Float) return "float";
        throw new RuntimeException("Cannot serialize: " + v);
    }

    @Override
    protected Object parseBody(Element element) {
        return readObject(element, element.getLocalName());
    }

    private SoapObject readObject(Element element, String name) {
        SoapObject so = new SoapObject(element.getNamespaceURI(), name);
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element child = (Element) n;
                PropertyInfo p = new PropertyInfo();
                p.setName(child.getLocalName());
                p.setNamespace(child.getNamespaceURI());
                p.setValue(readValue(child));
                so.addProperty(p);
            }
        }
        return so;
    }

    private Object readValue(Element element) {
        String nil = element.getAttributeNS(XSI, "nil");
        if ("true".equals(nil) || "1".equals(nil)) {
            return null;
        }
        String type = element.getAttributeNS(XSI, "type");
        String typeName = type.isEmpty() ? "anyType" : type.substring(type.indexOf(':') + 1);
        if (firstElement(element) != null) {
            return readObject(element, typeName);
        }
        String text = element.getTextContent();
        if (text.isEmpty() && (type.isEmpty() || !XSD.equals(element.lookupNamespaceURI(prefix(type))))) {
            return new SoapObject(element.getNamespaceURI(), typeName);
        }
        // Text leaves stay Strings whatever their xsi:type; the library's envelope turns xsd:int,
        // xsd:long and xsd:boolean into Integer, Long and Boolean, and untyped text into a
        // SoapPrimitive.
        return text;
    }

    private static String prefix(String qname) {
        int colon = qname.indexOf(':');
        return colon < 0 ? null : qname.substring(0, colon);
    }
}
