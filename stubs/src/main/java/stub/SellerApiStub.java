// Stand-in for the seller API and the PC update check, for trying the program on this machine.
// It is not the real server: it keeps one shop from a JSON data file in memory, with every inbox
// row queued since start, and serves the actions the program's Api calls on 127.0.0.1.
// Start: mvn -q -f stubs/pom.xml compile exec:exec  (env STUB_PORT, default 8765; STUB_DATA, default shop.json in stubs/)
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import org.dhatim.fastexcel.Workbook;
import org.dhatim.fastexcel.Worksheet;
import org.json.JSONArray;
import org.json.JSONObject;

public class SellerApiStub {
    static final ZoneId ZONE = ZoneId.of("Asia/Karachi");
    static final SecureRandom RND = new SecureRandom();
    final JSONObject shop;
    final List<JSONObject> inbox = new ArrayList<>();
    final Set<String> tokens = new HashSet<>();
    String siteKey;

    SellerApiStub(JSONObject shop) { this.shop = shop; }

    public static void main(String[] args) throws IOException {
        String data = System.getenv().getOrDefault("STUB_DATA", "shop.json");
        int port = Integer.parseInt(System.getenv().getOrDefault("STUB_PORT", "8765"));
        SellerApiStub s = new SellerApiStub(new JSONObject(Files.readString(Path.of(data))));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api", s::api);
        http.createContext("/pc", s::update);
        http.start();
        System.out.println("Seller API stand-in on http://127.0.0.1:" + port + "/api  (update check: /pc)");
    }

    static String random(int bytes) {
        byte[] b = new byte[bytes];
        RND.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    static Map<String, String> query(String q) {
        Map<String, String> m = new LinkedHashMap<>();
        if (q == null) return m;
        for (String p : q.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) m.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream o = x.getResponseBody()) { o.write(body); }
        x.close();
    }

    static void json(HttpExchange x, int code, JSONObject o) throws IOException {
        send(x, code, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The HEAD (or GET) of the installer: its file name carries the version the data file names. */
    void update(HttpExchange x) throws IOException {
        String v = shop.optString("pc_version", "1.7.0");
        x.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"FDS-Seller-Assistant-" + v + ".exe\"");
        send(x, 200, "application/octet-stream", new byte[0]);
    }

    /** Why the shop may not be used now, or null: marked locked, or its licence has run out. */
    String lockReason() {
        JSONObject lic = shop.optJSONObject("license");
        long until = lic == null ? 0 : lic.optLong("until");
        if (shop.optBoolean("locked")) return "locked";
        if (until > 0 && until < System.currentTimeMillis()) return "expired";
        return null;
    }

    synchronized void api(HttpExchange x) throws IOException {
        Map<String, String> q = query(x.getRequestURI().getRawQuery());
        String a = q.getOrDefault("a", "");
        JSONObject body = new JSONObject();
        if ("POST".equals(x.getRequestMethod())) {
            String raw = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!raw.isBlank()) body = new JSONObject(raw);
        }
        JSONObject locked = new JSONObject().put("error", "locked").put("contact", shop.optString("contact"));
        if (a.equals("pc_claim")) {
            if (!body.optString("code").equals(shop.optString("code"))) { json(x, 400, new JSONObject().put("error", "bad_code")); return; }
            if (lockReason() != null) { json(x, 402, locked); return; }
            String t = random(24);
            tokens.add(t);
            json(x, 200, new JSONObject().put("token", t).put("shop", business().optString("shopName")));
            return;
        }
        String auth = x.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", ""))) { json(x, 401, new JSONObject().put("error", "auth")); return; }
        if (lockReason() != null) { json(x, 402, locked); return; }
        switch (a) {
            case "pull" -> json(x, 200, pull());
            case "inbox_add" -> {
                inbox.add(new JSONObject().put("kind", body.optString("kind")).put("item", body.optJSONObject("item")));
                json(x, 200, new JSONObject().put("ok", true));
            }
            case "site_key" -> {
                if (siteKey == null) siteKey = random(32);
                json(x, 200, new JSONObject().put("site_key", siteKey));
            }
            case "export" -> send(x, 200, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", xlsx(null));
            case "months" -> {
                JSONArray files = new JSONArray();
                for (Map.Entry<YearMonth, Long> m : monthTimes().entrySet()) {
                    files.put(new JSONObject().put("month", m.getKey().toString()).put("name", "FDS-" + m.getKey() + ".xlsx")
                        .put("size", xlsx(m.getKey()).length).put("time", m.getValue()));
                }
                json(x, 200, new JSONObject().put("files", files));
            }
            case "mfile" -> {
                String name = q.getOrDefault("name", "");
                YearMonth hit = monthTimes().keySet().stream().filter(m -> name.equals("FDS-" + m + ".xlsx")).findFirst().orElse(null);
                if (hit == null) json(x, 404, new JSONObject().put("error", "not_found"));
                else send(x, 200, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", xlsx(hit));
            }
            default -> json(x, 400, new JSONObject().put("error", "unknown_action"));
        }
    }

    JSONObject business() { return shop.optJSONObject("business") == null ? new JSONObject() : shop.getJSONObject("business"); }

    JSONObject pull() {
        JSONObject o = new JSONObject();
        for (String k : List.of("sales", "web_orders", "expenses", "products", "web_products", "budget")) {
            o.put(k, shop.optJSONArray(k) == null ? new JSONArray() : shop.getJSONArray(k));
        }
        o.put("business", business());
        JSONObject lic = shop.optJSONObject("license") == null ? new JSONObject() : shop.getJSONObject("license");
        long until = lic.optLong("until");
        long days = until > 0 ? Math.max(0, (until - System.currentTimeMillis()) / 86_400_000L) : 0;
        o.put("license", new JSONObject().put("status", lic.optString("status")).put("until", until)
            .put("since", lic.optLong("since")).put("days_left", days));
        o.put("inbox", new JSONArray(inbox));
        return o;
    }

    /** The stored rows of one kind with the inbox applied in order: del removes, others add or replace by id. */
    List<JSONObject> merged(String kind) {
        Map<String, JSONObject> byId = new LinkedHashMap<>();
        JSONArray a = shop.optJSONArray(kind) == null ? new JSONArray() : shop.getJSONArray(kind);
        for (int i = 0; i < a.length(); i++) byId.put(a.getJSONObject(i).optString("id"), a.getJSONObject(i));
        for (JSONObject r : inbox) {
            JSONObject it = r.optJSONObject("item");
            if (!kind.equals(r.optString("kind")) || it == null) continue;
            if (it.optInt("del") == 1) byId.remove(it.optString("id")); else byId.put(it.optString("id"), it);
        }
        return new ArrayList<>(byId.values());
    }

    /** Months that have sales or expenses, each with its newest row's time. */
    TreeMap<YearMonth, Long> monthTimes() {
        TreeMap<YearMonth, Long> m = new TreeMap<>();
        for (String k : List.of("sales", "expenses")) {
            for (JSONObject r : merged(k)) m.merge(month(r.optLong("t")), r.optLong("t"), Math::max);
        }
        return m;
    }

    static YearMonth month(long ms) { return YearMonth.from(Instant.ofEpochMilli(ms).atZone(ZONE)); }

    /** An Excel file of the sales and expenses, of one month or (null) of all. */
    byte[] xlsx(YearMonth only) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Workbook wb = new Workbook(out, "FDS", "1.0");
            String[][] sheets = {
                {"sales", "Sales", "Date", "Phone", "Name", "Product", "Amount", "Cost", "Paid with"},
                {"expenses", "Expenses", "Date", "Category", "Note", "Amount", "Paid with"}};
            String[][] keys = {{"ph", "n", "p", "a", "c", "pm"}, {"cat", "note", "a", "pw"}};
            for (int s = 0; s < 2; s++) {
                Worksheet ws = wb.newWorksheet(sheets[s][1]);
                for (int c = 2; c < sheets[s].length; c++) ws.value(0, c - 2, sheets[s][c]);
                int row = 1;
                for (JSONObject r : merged(sheets[s][0])) {
                    long t = r.optLong("t");
                    if (only != null && !month(t).equals(only)) continue;
                    ws.value(row, 0, Instant.ofEpochMilli(t).atZone(ZONE).toLocalDate().toString());
                    for (int c = 0; c < keys[s].length; c++) {
                        Object v = r.opt(keys[s][c]);
                        if (v instanceof Number n) ws.value(row, c + 1, n); else ws.value(row, c + 1, v == null ? "" : v.toString());
                    }
                    row++;
                }
            }
            wb.finish();
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
