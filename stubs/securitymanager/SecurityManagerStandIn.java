/*
 * Stand-in for the SecurityManager SOAP service, a sign-in server that can't be had here: HTTPS on this machine
 * (key: javax.net.ssl.keyStore). Login opens a session with a new SecurityToken for an account's EmailAddress and
 * Password; Logout ends the session of EmailAddress. ResultCode: R00 when done, R02 when refused.
 */
package securitymanager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class SecurityManagerStandIn implements HttpHandler {
    private final Map<String, String> accounts;
    /** The open sessions: email address to SecurityToken. */
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    private HttpsServer server;

    public SecurityManagerStandIn(Map<String, String> accounts) {
        this.accounts = accounts;
    }

    public void start() throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8181), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/SecurityManager20151205/SecurityManager20151205", this);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Document request;
        try {
            request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody());
        } catch (Exception e) {
            throw new IOException(e);
        }
        String email = text(request, "EmailAddress");
        boolean login = exchange.getRequestHeaders().getFirst("SOAPAction").endsWith("/Login");
        String result = "<ResultCode>R02</ResultCode>";
        if (login && text(request, "Password").equals(accounts.get(email))) {
            String token = UUID.randomUUID().toString();
            sessions.put(email, token);
            result = "<ResultCode>R00</ResultCode><SecurityToken>" + token + "</SecurityToken>";
        } else if (!login && sessions.remove(email) != null) {
            result = "<ResultCode>R00</ResultCode>";
        }
        String method = login ? "LoginRs" : "LogoutRs";
        byte[] reply = ("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><" + method
                + "><ResultSet>" + result + "</ResultSet></" + method + "></s:Body></s:Envelope>").getBytes("UTF-8");
        exchange.sendResponseHeaders(200, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    private static String text(Document request, String name) {
        return request.getElementsByTagName(name).item(0).getTextContent();
    }
}
