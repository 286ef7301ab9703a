// A stand-in for the SDK's back end, which cannot be had here: it receives the session payloads that
// RequestSender POSTs. Run as `java stubs/BackEnd.java PORT`. It listens on 127.0.0.1 only, prints one line
// for each POST it gets (its path, then its body) and answers 200.

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class BackEnd {

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestMethod().equals("POST")) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                System.out.println(exchange.getRequestURI().getPath() + " " + body);
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(405, -1);
            }
            exchange.close();
        });
        server.start();
        System.out.println("Listening on 127.0.0.1:" + server.getAddress().getPort());
    }
}
