/*
 * Stand-in for the widget hub, which can't be had here: a small HTTP server on 127.0.0.1 that
 * answers the widgets' GET /api/widget/<app>?lang=fr|ru[&v=client|&v=subscriber|&t=<token>]
 * with the JSON that BaseWidget reads, computed from a data file (hub.properties beside it).
 * Run with the JDK alone: java stubs/hub/WidgetHub.java PORT [DATA]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public class WidgetHub {
    static File data;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        data = new File(args.length > 1 ? args[1] : "stubs/hub/hub.properties");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/widget/", WidgetHub::handle);
        server.start();
        System.out.println("Widget hub stand-in on http://127.0.0.1:" + port + "/ with " + data);
    }

    static void handle(HttpExchange ex) throws java.io.IOException {
        String body;
        try {
            // The data file is read on each request, so edits show on the next refresh.
            Properties p = new Properties();
            try (Reader r = new InputStreamReader(new FileInputStream(data), StandardCharsets.UTF_8)) { p.load(r); }
            body = answer(p, ex.getRequestURI().getPath().substring("/api/widget/".length()),
                          query(ex.getRequestURI().getRawQuery()), LocalDate.now());
        } catch (Exception e) {
            body = "{\"ok\":false}";
        }
        System.out.println(ex.getRequestURI() + " -> " + body);
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(b); }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static String answer(Properties p, String app, Map<String, String> q, LocalDate today) {
        String lang = q.getOrDefault("lang", "");
        String tips = p.getProperty("tips." + lang, "");
        if (!app.equals(p.getProperty("app")) || tips.isEmpty()) return "{\"ok\":false}";
        String[] all = tips.split("\\|");
        String tip = all[(int) (today.toEpochDay() % all.length)];
        String t = q.get("t"), v = q.get("v");
        String mode = t != null || "subscriber".equals(v) ? "subscriber" : "client".equals(v) ? "client" : "free";

        StringBuilder j = new StringBuilder("{\"ok\":true");
        put(j, "mode", mode); put(j, "tip", tip); put(j, "tipLabel", p.getProperty("tipLabel." + lang));
        put(j, "url", p.getProperty("url")); put(j, "label", p.getProperty("label." + mode + "." + lang));
        put(j, "cta", p.getProperty("cta." + mode + "." + lang)); put(j, "ctaUrl", p.getProperty("ctaUrl"));
        if ("free".equals(mode)) {
            put(j, "upgrade", p.getProperty("upgrade." + lang));
        } else if ("client".equals(mode)) {
            String cur = p.getProperty("current." + lang, "");
            j.append(",\"client\":{");
            put(j, "current", cur.isEmpty() ? "null" : cur);
            for (String d : p.getProperty("closed", "").split(",")) {
                if (d.isBlank()) continue;
                LocalDate closed = LocalDate.parse(d.trim());
                if (closed.isBefore(today)) continue;
                String day = closed.format(DateTimeFormatter.ofPattern("EEEE d MMMM", new Locale(lang)));
                j.append(",\"nextClosed\":{");
                put(j, "text", String.format(p.getProperty("closed." + lang, "%s"), day));
                j.append('}');
                break;
            }
            put(j, "accountUrl", p.getProperty("accountUrl"));
            j.append('}');
        } else {
            String state = t == null ? "no-token"
                : (("," + p.getProperty("tokens", "") + ",").contains("," + t + ",") ? "active" : "invalid");
            j.append(",\"sub\":{");
            put(j, "state", state);
            put(j, "title", p.getProperty("sub." + state + ".title." + lang));
            put(j, "line", p.getProperty("sub." + state + ".line." + lang));
            put(j, "actionUrl", p.getProperty("actionUrl"));
            j.append('}');
        }
        return j.append('}').toString();
    }

    /** Appends "key":"value" (a comma first unless the object has just opened); null is left out. */
    static void put(StringBuilder j, String key, String value) {
        if (value == null) return;
        if (j.charAt(j.length() - 1) != '{') j.append(',');
        j.append('"').append(key).append("\":\"");
        for (char ch : value.toCharArray()) {
            if (ch == '"' || ch == '\\') j.append('\\').append(ch);
            else if (ch < 0x20) j.append(String.format("\\u%04x", (int) ch));
            else j.append(ch);
        }
        j.append('"');
    }
}
