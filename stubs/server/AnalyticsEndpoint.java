package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/**
 * Stand-in for the self-hosted analytics server: listens on 127.0.0.1 at the port given, accepts
 * POST /analytics, answers 200 and prints each body on one line; anything else gets 404.
 * Run it with: java stubs/server/AnalyticsEndpoint.java PORT
 */
public class AnalyticsEndpoint {
    public static void main(String[] args) throws IOException {
        HttpServer server = serve(Integer.parseInt(args[0]), System.out::println);
        System.out.println("listening on http://127.0.0.1:" + server.getAddress().getPort() + "/analytics");
    }

    public static HttpServer serve(int port, Consumer<String> bodies) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            boolean accepted = exchange.getRequestMethod().equals("POST")
                    && exchange.getRequestURI().getPath().equals("/analytics");
            if (accepted) {
                bodies.accept(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                        .replace('\n', ' '));
            }
            exchange.sendResponseHeaders(accepted ? 200 : 404, -1);
            exchange.close();
        });
        server.start();
        return server;
    }
}
