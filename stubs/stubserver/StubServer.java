/*
 * Stand-in for the publisher's servers (the https://<host>.example/... URLs of the code), which
 * cannot be reached here: one local HTTP server on 127.0.0.1 that computes each answer from the
 * request and from the data files in stubs/data, and a URL handler, installed once per JVM, that
 * sends https://<host>.example/<path> to http://127.0.0.1:<port>/<host>/<path>.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

public final class StubServer {
    /** System property holding the port once the server runs; shared by every class loader of the JVM. */
    private static final String PORT_PROPERTY = "stubserver.port";

    /** Every request served, as host + path + "?" + query (+ " " + form body for a POST). */
    public static final List<String> requests = new CopyOnWriteArrayList<>();

    /**
     * Set only by a test: the answers to paths ending with it break off halfway through the body,
     * as on a network that drops. Null (the default) answers in full.
     */
    public static volatile String dropAnswersTo;

    private StubServer() {
    }

    /** Starts the server and installs the URL handler, once per JVM; returns the port. */
    public static synchronized int start() {
        String running = System.getProperty(PORT_PROPERTY);
        if (running != null) {
            return Integer.parseInt(running);
        }
        try {
            final URL httpsContext = new URL("https://localhost/");
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", StubServer::handle);
            server.start();
            final int port = server.getAddress().getPort();
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    return target(u).openConnection();
                }

                @Override
                protected URLConnection openConnection(URL u, Proxy p) throws IOException {
                    return target(u).openConnection(p);
                }

                private URL target(URL u) throws IOException {
                    if (!u.getHost().endsWith(".example")) {
                        return new URL(httpsContext, u.toExternalForm());
                    }
                    String query = u.getQuery() == null ? "" : "?" + u.getQuery();
                    return new URL("http", "127.0.0.1", port, "/" + u.getHost() + u.getPath() + query);
                }
            });
            System.setProperty(PORT_PROPERTY, Integer.toString(port));
            return port;
        } catch (IOException e) {
            throw new IllegalStateException("stub server did not start", e);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String uri = exchange.getRequestURI().getRawPath();
        String host = uri.substring(1, uri.indexOf('/', 1));
        String path = uri.substring(uri.indexOf('/', 1));
        String query = exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        requests.add(host + path + "?" + query + (body.isEmpty() ? "" : " " + body));
        Map<String, String> params = parse(query);
        params.putAll(parse(body));

        byte[] answer;
        String type = "text/plain; charset=utf-8";
        try {
            answer = answer(host, path, params);
            if (path.endsWith(".png")) {
                type = "image/png";
            } else if (path.endsWith(".html")) {
                type = "text/html; charset=utf-8";
            } else if (path.contains("avs.php") || path.contains("get_ad.php")) {
                type = "application/json; charset=utf-8";
            }
        } catch (IOException e) {
            answer = null;
        }
        if (answer == null) {
            exchange.sendResponseHeaders(404, -1);
        } else if (dropAnswersTo != null && path.endsWith(dropAnswersTo)) {
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(answer, 0, answer.length / 2);
            out.flush();
            // Leaving with an error closes the connection before the body's end.
            throw new IOException("connection dropped");
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        }
        exchange.close();
    }

    /** The answer to one request, or null for an unknown endpoint. */
    private static byte[] answer(String host, String path, Map<String, String> p) throws IOException {
        String pname = p.getOrDefault("pname", p.getOrDefault("package_name", ""));
        switch (path) {
            case "/smartphone_app_management/ver_check.php":
                return text(versionCheck(p.getOrDefault("package_name", ""), p.getOrDefault("current_versioncode", "0")));
            case "/link/certify.php":
                // The licence server refuses every app: 0 (not purchased) and a CRC of the request.
                CRC32 crc = new CRC32();
                crc.update((p.getOrDefault("app_code", "") + ":" + p.getOrDefault("u_id", "")).getBytes(StandardCharsets.UTF_8));
                return text("0:" + Long.toHexString(crc.getValue()));
            case "/app/item/getitemlist.php":
                String[] items = row("items.txt", pname);
                return text(items == null ? "ERR" : items[1]);
            case "/app/item/paymentcheck.php":
                // The payment server answers unpaid: no points, no items.
                return text("0");
            case "/age_vertificate_sys/avs.php":
            case "/age_vertificate_sys_test/avs.php":
                String json = data("ja".equals(p.get("lang")) ? "avs_ja.json" : "avs_en.json");
                return text(json.replace("\"text\"", "\"date\":\"" + now() + "\",\"text\""));
            case "/link/get_date.php":
                return text(now());
            case "/eula/get_eula.php":
                return text(eula(p.getOrDefault("eula_ver", "")));
            case "/eula/confirmation_page/get_eula_confirmation_page.php":
                return text(pages("consent_pages.txt", "page_ver=", p.getOrDefault("page_ver", "")));
            case "/eula/confirmation_page/get_eula2.php":
                return text(pages("privacy_pages.txt", "eula_ver=", p.getOrDefault("eula_ver", "")));
            case "/ad/rectangle/get_ad.php":
            case "/ad/rectangle_test/get_ad.php":
                return text(data("ja".equals(p.get("lang")) ? "ads_ja.json" : "ads_en.json"));
            case "/ad/get_ver.php":
                return text(newsVersion(p.getOrDefault("v", "")));
            default:
                if (path.startsWith("/ad/img/")) {
                    return bytes("ads/" + path.substring("/ad/img/".length()));
                }
                if (path.equals("/asct/asct.html") || (host.startsWith("www.newsfeed") && path.startsWith("/ad/"))) {
                    return bytes(path.substring(path.lastIndexOf('/') + 1));
                }
                return null;
        }
    }

    /** SAME for the latest version code of the package, else T (below the minimum) or F, then the store URL. */
    private static String versionCheck(String pkg, String versionCode) throws IOException {
        String[] row = row("versions.txt", pkg);
        if (row == null) {
            return "ERROR";
        }
        int code = Integer.parseInt(versionCode.trim());
        if (code >= Integer.parseInt(row[1])) {
            return "SAME";
        }
        return (code < Integer.parseInt(row[2]) ? "T" : "F") + row[3];
    }

    /** 99999999 when the sent versions are the current ones, else the current header and pages. */
    private static String pages(String file, String header, String sent) throws IOException {
        String all = data(file);
        String current = all.substring(0, all.indexOf('\n'));
        if (current.equals(header + sent)) {
            return header + "99999999\n";
        }
        return all;
    }

    /** The current EULA when the sent version is older (or 0 / not a number), else an empty answer. */
    private static String eula(String sent) throws IOException {
        String all = data("eula.txt");
        int current = Integer.parseInt(all.substring("eulaver=".length(), all.indexOf('\n')).trim());
        try {
            int version = Integer.parseInt(sent.trim());
            return version != 0 && version >= current ? "" : all;
        } catch (NumberFormatException e) {
            return all;
        }
    }

    private static String newsVersion(String sent) throws IOException {
        String[] row = row("news.txt", "news");
        int version = Integer.parseInt(row[1]);
        boolean older = sent.isEmpty() || Integer.parseInt(sent) < version;
        return older ? "UPDATE," + row[1] + "," + row[2] + "," + row[3] : "OK";
    }

    /** The tab-separated row of a data file whose first column is key. */
    private static String[] row(String file, String key) throws IOException {
        for (String line : data(file).split("\n")) {
            String[] f = line.split("\t");
            if (!line.startsWith("#") && f[0].equals(key)) {
                return f;
            }
        }
        return null;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static String data(String name) throws IOException {
        return new String(bytes(name), StandardCharsets.UTF_8);
    }

    private static byte[] bytes(String name) throws IOException {
        InputStream in = StubServer.class.getResourceAsStream("/stubdata/" + name);
        if (in == null) {
            throw new IOException("no data file " + name);
        }
        try (InputStream stream = in) {
            return readAll(stream);
        }
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> map = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }
}
