/* Stand-in for ksoap2's HttpTransportSE (see org.ksoap2.SoapEnvelope): POSTs the envelope and reads the reply into it. */
package org.ksoap2.transport;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;

import org.ksoap2.serialization.SoapSerializationEnvelope;

public class HttpTransportSE {
    private final String url;
    public boolean debug;
    public String responseDump;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        connection.setRequestProperty("SOAPAction", soapAction);
        connection.getOutputStream().write(envelope.write().getBytes("UTF-8"));
        String reply;
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            reply = in.useDelimiter("\\A").next();
        }
        responseDump = debug ? reply : null;
        envelope.parse(reply);
    }
}
