/*
 * Stand-in for the app's web server http://stafa.example, which can't be had here; for the tests only.
 * It listens on a free 127.0.0.1 port, and the JVM's standard proxy settings point the app's
 * http URLs at it, so they stay as the code writes them. GET /config.php answers the config it is given;
 * POST /check.php looks at the posted url (form field "url") and tells what the link is.
 */
package stafa;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class StafaServer {
    private final HttpServer server;

    public StafaServer(String config) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/config.php", exchange -> reply(exchange, config));
        server.createContext("/check.php", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply(exchange, check(URLDecoder.decode(form.substring(form.indexOf("url=") + 4), "UTF-8")));
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    static String check(String url) {
        URI uri = URI.create(url);
        String path = uri.getPath();
        String filename = path.substring(path.lastIndexOf('/') + 1);
        String host = uri.getHost().toLowerCase();
        boolean is4shared = host.equals("4shared.com") || host.endsWith(".4shared.com");
        boolean isMp3 = filename.toLowerCase().endsWith(".mp3");
        try {
            return new JSONObject()
                    .put("filename", filename)
                    .put("is_4shared", String.valueOf(is4shared))
                    .put("is_mp3", String.valueOf(isMp3))
                    .put("download", String.valueOf(isMp3 && !is4shared))
                    .put("play", String.valueOf(isMp3 && !is4shared))
                    .put("msg", isMp3 ? "The file " + filename + " is an mp3 file." : filename + " is not an mp3 file.")
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }
}
