/*
 * A stand-in for the site's favourites address, which can't be reached from here. It serves only
 * what PoemHelper.setFavorite calls: GET /mobile/?act=set_favorit&mail=…&razd_id=…&proizv_id=…
 * toggles the poem proizv_id of section razd_id among that mail's favourites, kept in memory.
 *
 * Run: java stubs/FavoritesServer.java PORT, then start the app with
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class FavoritesServer {

    private static final Map<String, Set<String>> favorites = new HashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/mobile/", FavoritesServer::handle);
        server.start();
        System.out.println("Favourites stand-in on 127.0.0.1:" + server.getAddress().getPort());
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        if (!"GET".equals(exchange.getRequestMethod()) || !"set_favorit".equals(query.get("act"))) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String mail = query.getOrDefault("mail", "");
        String poem = query.getOrDefault("razd_id", "") + "/" + query.getOrDefault("proizv_id", "");
        Set<String> saved = favorites.computeIfAbsent(mail, m -> new TreeSet<>());
        boolean added = saved.add(poem);
        if (!added) {
            saved.remove(poem);
        }
        System.out.println((added ? "added " : "removed ") + poem + " for " + mail + "; favourites: " + saved);
        byte[] body = ("<html><body>" + (added ? "added" : "removed") + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
