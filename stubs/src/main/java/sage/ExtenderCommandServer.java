/*
 * Stand-in for the ExtenderCommand page of the host's web server. It does not command any
 * extender: it asks for Basic credentials, prints the context and command that it got and answers
 * a short page. It listens on port 8080 of this machine; stubs/hosts maps the name "server" here.
 */
package sage;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class ExtenderCommandServer implements HttpHandler
{
    public static final int PORT = 8080;

    public static HttpServer start() throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/sage/ExtenderCommand", new ExtenderCommandServer());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException
    {
        start();
        System.out.println("ExtenderCommand stand-in listening on port " + PORT);
    }

    public void handle(HttpExchange exchange) throws IOException
    {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Basic "))
        {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Web Server\"");
            reply(exchange, 401, "Unauthorized");
            return;
        }
        // Any Basic user name and password are let through here, whereas the host's web server
        // checks them against its configured login.
        String credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        System.out.println("ExtenderCommand: user=" + credentials.split(":", 2)[0]
                + " context=" + query.get("context") + " command=" + query.get("command"));
        reply(exchange, 200, "<html><body>Command " + query.get("command") + " sent</body></html>");
    }

    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException
    {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null)
            for (String pair : rawQuery.split("&"))
            {
                String[] keyValue = pair.split("=", 2);
                query.put(URLDecoder.decode(keyValue[0], "UTF-8"),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
            }
        return query;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
