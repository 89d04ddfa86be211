/* Stand-in for the app's store page, which can't be had here: a local HTTP server (plain Java) that
   serves, for the app's id, a page where an element whose own text is "Current Version" has a sibling
   holding the version it was given. Other ids get 404.
   Run: java stubs/store/StorePageServer.java VERSION [PORT]   (PORT defaults to 8089) */
package store;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class StorePageServer {

    public static final String APP_ID = "com.mivanix.screenshotcapture";

    /** Serves the page on 127.0.0.1:port until the returned server is stopped. */
    public static HttpServer start(int port, String version) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/store/apps/details", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            boolean ours = query != null && Arrays.asList(query.split("&")).contains("id=" + APP_ID);
            byte[] page = (ours
                    ? "<html><body><div><div>Current Version</div><span>" + version + "</span></div></body></html>"
                    : "<html><body>Not found</body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(ours ? 200 : 404, page.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(page);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8089;
        start(port, args.length > 0 ? args[0] : "");
        System.out.println("store page: http://127.0.0.1:" + port + "/store/apps/details?id=" + APP_ID);
    }
}
