/*
 * Stand-in for ksoap2 (not served by the registry): writes the request SoapObject as a SOAP
 * envelope and parses a reply envelope into SoapObject, SoapPrimitive or SoapFault.
 */
package org.ksoap2.serialization;

import java.io.ByteArrayInputStream;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /**
     * This field is never read: write() always declares the request namespace as the default
     * xmlns, so child elements take that namespace, which is the layout ksoap2 produces only when
     * dotNet is true.
     */
    public boolean dotNet;
    boolean base64;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** The first property of the reply object, as ksoap2 gives it. */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        SoapObject body = (SoapObject) bodyIn;
        return body == null || body.getPropertyCount() == 0 ? null : body.getProperty(0);
    }

    public String write() {
        SoapObject out = (SoapObject) bodyOut;
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<soap:Envelope xmlns:soap=\"").append(envelopeNamespace()).append("\"><soap:Body>");
        sb.append("<").append(out.getName()).append(" xmlns=\"").append(escape(out.getNamespace())).append("\">");
        for (int i = 0; i < out.getPropertyCount(); i++) {
            Object value = out.getProperty(i);
            String text = value instanceof byte[] ? Base64.getEncoder().encodeToString((byte[]) value) : String.valueOf(value);
            // Each property is written as a bare element with no type attribute, whereas ksoap2
            // adds an xsi type attribute unless implicitTypes is set.
            sb.append("<").append(out.names.get(i)).append(">").append(escape(text)).append("</").append(out.names.get(i)).append(">");
        }
        sb.append("</").append(out.getName()).append("></soap:Body></soap:Envelope>");
        return sb.toString();
    }

    public void parse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        Element body = firstChild(firstChildNamed(doc.getDocumentElement(), "Body"));
        if (body != null && body.getLocalName().equals("Fault")) {
            bodyIn = new SoapFault(text(firstChildNamed(body, "faultcode", "Code")), text(firstChildNamed(body, "faultstring", "Reason")));
        } else {
            bodyIn = body == null ? null : read(body);
        }
    }

    private static Object read(Element element) {
        if (firstChild(element) == null) {
            return new SoapPrimitive(element.getNamespaceURI(), element.getLocalName(), element.getTextContent());
        }
        SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                object.addProperty(n.getLocalName(), read((Element) n));
            }
        }
        return object;
    }

    private static Element firstChild(Element parent) {
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    private static Element firstChildNamed(Element parent, String... names) {
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            for (String name : names) {
                if (n instanceof Element && name.equals(n.getLocalName())) {
                    return (Element) n;
                }
            }
        }
        return null;
    }

    private static String text(Element e) {
        return e == null ? "" : e.getTextContent().trim();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
