// Stand-in for the app's own PHP backend (hremail/*.php on the host that the code names), which
// can't be had here: an HTTP server on 127.0.0.1 that answers the app's requests from data.json
// beside this folder. The app's requests reach it through Ion's proxy setting, URLs unchanged.
package com.hr.emails;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Backend {
    static final int PAGE_SIZE = 10;
    final List<JSONObject> contacts = new ArrayList<>();
    /** What update.php answers: version (the latest versionCode), note and url. */
    public final JSONObject update;
    final JSONObject pages;
    HttpServer server;

    public Backend() throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(
                Files.readAllBytes(Paths.get("stubs/backend/data.json")), StandardCharsets.UTF_8));
        JSONArray all = data.getJSONArray("contacts");
        for (int x = 0; x < all.length(); x++) {
            contacts.add(all.getJSONObject(x));
        }
        contacts.sort((a, b) -> b.optString("reg_date").compareTo(a.optString("reg_date")));
        update = data.getJSONObject("update");
        pages = data.getJSONObject("pages");
    }

    /** Listens on 127.0.0.1, on the given port or, for 0, a free one; returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/hremail/get_contact.php", exchange -> {
            Map<String, String> form = form(exchange);
            answer(exchange, "application/json", contacts(form.get(Const.PAGE),
                    form.get(Const.CITY), form.get(Const.SEARCH)));
        });
        server.createContext("/hremail/update.php",
                exchange -> answer(exchange, "application/json", "[" + update + "]"));
        server.createContext("/hremail/help.php",
                exchange -> answer(exchange, "text/html", pages.optString("help")));
        server.createContext("/hremail/about.php",
                exchange -> answer(exchange, "text/html", pages.optString("about")));
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The contacts of a city ("ALL": every city) whose company or email holds the search text
     * ("NULL": any), newest first, PAGE_SIZE to a page from page 1; NO_DATA for an empty page. */
    String contacts(String page, String city, String search) {
        int first = (Integer.parseInt(page) - 1) * PAGE_SIZE;
        String text = search.toLowerCase();
        JSONArray found = new JSONArray();
        int matched = 0;
        for (JSONObject contact : contacts) {
            boolean inCity = city.equals("ALL") || city.equalsIgnoreCase(contact.optString("city"));
            boolean holds = search.equals("NULL")
                    || contact.optString("company").toLowerCase().contains(text)
                    || contact.optString("email").toLowerCase().contains(text);
            if (inCity && holds && matched++ >= first && found.length() < PAGE_SIZE) {
                found.put(contact);
            }
        }
        return found.length() == 0 ? "NO_DATA" : found.toString();
    }

    static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static void answer(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
