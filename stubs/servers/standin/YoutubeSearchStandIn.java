// Stand-in for YouTube's Data API search server, which can't be reached here: answers the client
// library's video search (GET /youtube/v3/search?q=...) on 127.0.0.1 from a small catalogue of its
// own (the data file given: video id, title, description and thumbnail image a line, tab-separated).
// A video matches when each word of the query is in its title or description; none match, an
// empty list. It also serves the thumbnails.
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class YoutubeSearchStandIn implements Closeable {
    private final HttpServer server;
    private final Path catalogue;

    /** Listens on 127.0.0.1 at port, or at any free port for 0. */
    public YoutubeSearchStandIn(int port, Path catalogue) throws IOException {
        this.catalogue = catalogue;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/youtube/v3/search", this::search);
        server.createContext("/thumbnails/", exchange -> {
            String file = exchange.getRequestURI().getPath().substring("/thumbnails/".length());
            send(exchange, "image/png", Files.readAllBytes(catalogue.resolveSibling("icons").resolve(file)));
        });
        server.start();
    }

    /** The root URL that the app's setting points the client at. */
    public String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void search(HttpExchange exchange) throws IOException {
        String query = "";
        for (String parameter : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
            if (parameter.startsWith("q=")) {
                query = URLDecoder.decode(parameter.substring(2), StandardCharsets.UTF_8).toLowerCase(Locale.ROOT);
            }
        }
        List<Object> items = new ArrayList<>();
        for (String line : Files.readAllLines(catalogue, StandardCharsets.UTF_8)) {
            String[] video = line.split("\t");
            String text = (video[1] + " " + video[2]).toLowerCase(Locale.ROOT);
            boolean matches = !query.isBlank();
            for (String word : query.split("\\s+")) {
                matches &= text.contains(word);
            }
            if (matches) {
                Map<String, Object> thumbnail = Map.of("url", rootUrl() + "thumbnails/" + video[3]);
                items.add(Map.of(
                        "kind", "youtube#searchResult",
                        "id", Map.of("kind", "youtube#video", "videoId", video[0]),
                        "snippet", Map.of("title", video[1], "description", video[2], "thumbnails", Map.of("default", thumbnail))));
            }
        }
        String json = new Gson().toJson(Map.of("kind", "youtube#searchListResponse", "items", items));
        send(exchange, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
