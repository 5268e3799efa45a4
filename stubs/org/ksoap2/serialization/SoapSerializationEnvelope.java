/* Stand-in for ksoap2's SoapSerializationEnvelope (see org.ksoap2.SoapEnvelope). */
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.StringReader;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /** Writes the request's properties in its namespace, as .NET services want them. */
    public boolean dotNet;
    boolean base64;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    /** The response element's first child: a SoapObject, or its text. */
    public Object getResponse() {
        // In this stub a SOAP Fault body is returned like any other reply, whereas ksoap2 throws
        // it as a SoapFault.
        return ((SoapObject) ((SoapObject) bodyIn).values.get(0)).values.get(0);
    }

    public String write() {
        SoapObject request = (SoapObject) bodyOut;
        StringBuilder xml = new StringBuilder("<v:Envelope xmlns:v=\"" + env + "\"");
        if (encodingStyle != null) {
            xml.append(" v:encodingStyle=\"" + encodingStyle + "\"");
        }
        xml.append("><v:Body><n0:" + request.name + " xmlns:n0=\"" + request.namespace + "\">");
        for (int i = 0; i < request.names.size(); i++) {
            String name = (dotNet ? "n0:" : "") + request.names.get(i);
            Object value = request.values.get(i);
            if (value instanceof byte[] && base64) {
                value = Base64.getEncoder().encodeToString((byte[]) value);
            }
            String text = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;");
            xml.append("<" + name + ">" + text + "</" + name + ">");
        }
        return xml + "</n0:" + request.name + "></v:Body></v:Envelope>";
    }

    public void parse(String reply) throws IOException {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            bodyIn = read((Element) dbf.newDocumentBuilder().parse(new InputSource(new StringReader(reply)))
                    .getElementsByTagNameNS(env, "Body").item(0));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static SoapObject read(Element element) {
        SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                Element child = (Element) node;
                boolean nested = child.getElementsByTagName("*").getLength() > 0;
                // An element without child elements becomes a plain String here, where ksoap2
                // gives a SoapPrimitive.
                object.addProperty(child.getLocalName(), nested ? read(child) : child.getTextContent());
            }
        }
        return object;
    }
}
