// Stand-in for the app's own PHP backend (hremail/*.php on the host that the code names), which
// can't be had here: an HTTPS server on 127.0.0.1 that answers the app's requests from data.json
// beside this folder, with a self-signed key for the code's host in backend.p12. The app's requests
// reach it through Ion's proxy setting, URLs unchanged: a proxy here answers their CONNECT.
package com.hr.emails;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class Backend {
    static final int PAGE_SIZE = 10;
    final List<JSONObject> contacts = new ArrayList<>();
    /** What update.php answers: version (the latest versionCode), note and url. */
    public final JSONObject update;
    final JSONObject pages;
    /** The server's TLS, and trust in its key for the app's side. */
    public final SSLContext tls;
    public final TrustManager[] trust;
    HttpsServer server;
    ServerSocket proxy;

    public Backend() throws Exception {
        JSONObject data = new JSONObject(new String(
                Files.readAllBytes(Paths.get("stubs/backend/data.json")), StandardCharsets.UTF_8));
        JSONArray all = data.getJSONArray("contacts");
        for (int x = 0; x < all.length(); x++) {
            contacts.add(all.getJSONObject(x));
        }
        contacts.sort((a, b) -> b.optString("reg_date").compareTo(a.optString("reg_date")));
        update = data.getJSONObject("update");
        pages = data.getJSONObject("pages");
        char[] password = "backend".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get("stubs/backend/backend.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        TrustManagerFactory trusted = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trusted.init(keys);
        trust = trusted.getTrustManagers();
        tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trust, null);
    }

    /** Its proxy listens on 127.0.0.1, on the given port or, for 0, a free one; returns the port. */
    public int start(int port) throws IOException {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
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
        proxy = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(this::connect).start();
        return proxy.getLocalPort();
    }

    public void stop() throws IOException {
        proxy.close();
        server.stop(0);
    }

    /** Answers each CONNECT (whatever its host) and joins the client to the HTTPS server. */
    void connect() {
        try {
            while (true) {
                Socket client = proxy.accept();
                Socket https = new Socket("127.0.0.1", server.getAddress().getPort());
                InputStream in = client.getInputStream();
                for (int last = 0; last != 0x0d0a0d0a && last != -1; ) {
                    last = last << 8 | in.read();
                }
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                pipe(in, https.getOutputStream());
                pipe(https.getInputStream(), client.getOutputStream());
            }
        } catch (IOException closed) {
            // stop() closed the proxy
        }
    }

    static void pipe(InputStream in, OutputStream out) {
        new Thread(() -> {
            try (out) {
                in.transferTo(out);
            } catch (IOException closed) {
                // either side closed
            }
        }).start();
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
