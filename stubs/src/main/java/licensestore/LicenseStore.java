/*
 * Stand-in for the maker's licence store server. It is not rebuilt: it always refuses, answering every
 * /servlet/simpleValidationCheck with "false" (this GUID's licence is invalid). Start it with
 * `java -cp target/classes licensestore.LicenseStore [port]` and point store.url at http://127.0.0.1:port.
 */
package licensestore;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

public class LicenseStore {
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/servlet/simpleValidationCheck", exchange -> {
            byte[] body = "false".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
        System.out.println("Licence store stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
