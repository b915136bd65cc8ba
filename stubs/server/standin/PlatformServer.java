// Stand-in for the platform server (accounts, sessions, game servers, orders, Google Play payment checks, push, tracking):
// in memory; product settings and game servers from /platform.json, goods and the signing key from /billing_catalogue.txt.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PlatformServer {
    private static final Pattern PAY = Pattern.compile("/pay[^/]*/([^/]+)/payinterfacev6\\.php");
    private static final List<String> TYPES = Arrays.asList("guest", "google", "facebook");
    private final HttpServer http;
    private final Map<String, Object> data;
    private final Map<String, String[]> goods = new HashMap<>();
    private String signingKey = "";
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> identities = new HashMap<>();
    private final Map<String, Object[]> sessions = new HashMap<>();
    private static final Map<String, Map<String, Object>> orders = new HashMap<>(); // outlive a restart, as a pay server's do
    private final Map<String, String> pushTokens = new HashMap<>();
    private final List<String> reports = new ArrayList<>();
    private long seq = System.currentTimeMillis() % 100000;

    private static class Account {
        String uid, type, gg = "", fb = "", lastServer = "";
        long loginAt;
        final Map<String, Map<String, Object>> roles = new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    private PlatformServer(int port) throws IOException {
        data = (Map<String, Object>) parse(resource("/platform.json"));
        for (String line : resource("/billing_catalogue.txt").split("\n")) {
            String[] f = line.trim().split(",");
            if (line.startsWith("signing_key=")) signingKey = line.substring(12).trim();
            else if (f.length == 5 && !line.startsWith("#")) goods.put(f[0].trim(), f);
        }
        // Unlike a platform server reached over the network, this one listens only on the loopback
        // address, so only programs on the same machine can reach it.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    public static PlatformServer start(int port) throws IOException {
        PlatformServer s = new PlatformServer(port);
        s.http.start();
        return s;
    }

    /** Lets a request in hand finish its answer (handle holds the same lock), then closes. */
    public synchronized void stop() {
        http.stop(0);
    }

    /** Forgets every account, session, order, push token and report. */
    public synchronized void reset() {
        accounts.clear();
        identities.clear();
        sessions.clear();
        orders.clear();
        pushTokens.clear();
        reports.clear();
    }

    /** Lets every session run out, as if its time had passed. */
    public synchronized void expireSessions() {
        for (Object[] s : sessions.values()) s[1] = 0L;
    }

    private static String resource(String name) throws IOException {
        try (InputStream in = PlatformServer.class.getResourceAsStream(name)) {
            if (in == null) throw new IOException(name + " is not on the class path");
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private synchronized void handle(HttpExchange x) throws IOException {
        Map<String, String> p = new HashMap<>();
        String form = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String kv : (x.getRequestURI().getRawQuery() + "&" + form).split("[&?]")) {
            int i = kv.indexOf('=');
            if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        String body;
        try {
            body = route(x.getRequestURI().getPath(), p, x.getRemoteAddress().getAddress().getHostAddress());
        } catch (RuntimeException e) {
            body = ans(500, "server error: " + e, null);
        }
        int status = body == null ? 404 : 200;
        if (body == null) body = ans(404, "no such endpoint: " + x.getRequestURI().getPath(), null);
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", (body.startsWith("{") ? "application/json" : body.startsWith("<") ? "text/html" : "text/plain") + "; charset=utf-8");
        x.sendResponseHeaders(status, out.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(out);
        }
    }

    @SuppressWarnings("unchecked")
    private String route(String path, Map<String, String> p, String remote) {
        Map<String, Object> product = (Map<String, Object>) ((Map<String, Object>) data.get("products")).get(p.get("product_id"));
        String noProduct = ans(102, "unknown product: " + p.get("product_id"), null);
        Account a = auth(p.get("klsso"));
        String refused = ans(101, "unknown or expired token", null);
        switch (path) {
            case "/product/info":
                return product == null ? noProduct : ans(0, "ok", product.get("settings"));
            case "/user/login": {
                String type = p.get("type"), udid = p.get("uniqueIdentifier");
                if (product == null) return noProduct;
                if (!TYPES.contains(type) || empty(udid)) return ans(1, "unsupported login type or no uniqueIdentifier: " + type, null);
                String uid = identities.get(type + ":" + udid);
                if (uid == null) {
                    Account n = new Account();
                    n.uid = String.valueOf(++seq);
                    n.type = type;
                    name(n, type);
                    accounts.put(n.uid, n);
                    identities.put(type + ":" + udid, n.uid);
                    return ans(0, "account created", user(n, session(n, type), true));
                }
                Account old = accounts.get(uid);
                return ans(0, "signed in", user(old, session(old, type), false));
            }
            case "/user/session":
                if (a == null) return refused;
                a.loginAt = System.currentTimeMillis();
                sessions.get(p.get("klsso"))[1] = a.loginAt + ttl();
                return ans(0, "signed in", user(a, p.get("klsso"), false));
            case "/user/bind": {
                if (a == null) return refused;
                String type = p.get("type"), key = type + ":" + p.get("uniqueIdentifier");
                if (!"google".equals(type) && !"facebook".equals(type) || empty(p.get("uniqueIdentifier"))) return ans(1, "cannot bind to: " + type, null);
                String owner = identities.get(key);
                if (owner == null || owner.equals(a.uid)) {
                    identities.put(key, a.uid);
                    name(a, type);
                    return ans(0, "bound", user(a, p.get("klsso"), false));
                }
                Account other = accounts.get(owner);
                sessions.remove(p.get("klsso"));
                return ans(2, type + " already owns account " + owner + ": switched, restart the game", user(other, session(other, type), false));
            }
            case "/user/destroy":
                if (a == null) return refused;
                accounts.remove(a.uid);
                identities.values().removeIf(a.uid::equals);
                sessions.values().removeIf(s -> a.uid.equals(s[0]));
                return ans(0, "account deleted", map("user_id", a.uid));
            case "/user/logout":
                return sessions.remove(p.get("klsso")) == null ? refused : ans(0, "logged out", null);
            case "/server/list": {
                if (product == null) return noProduct;
                if (p.containsKey("klsso") && a == null) return refused;
                List<Object> list = new ArrayList<>();
                for (Object o : (List<Object>) product.get("servers")) {
                    Map<String, Object> s = new LinkedHashMap<>((Map<String, Object>) o);
                    Map<String, Object> roles = a == null ? null : a.roles.get(String.valueOf(s.get("id")));
                    s.put("roleInfo", roles == null ? new ArrayList<>() : new ArrayList<>(roles.values()));
                    list.add(s);
                }
                return ans(0, "ok", map("servers", list));
            }
            case "/role/submit": {
                if (a == null) return refused;
                if (product == null) return noProduct;
                String sid = p.get("server_id");
                Object role = empty(p.get("role")) ? null : parse(p.get("role"));
                Object r = role instanceof Map ? ((Map<String, Object>) role).get("roleId") : null;
                String rid = r == null ? "" : String.valueOf(r);
                boolean known = false;
                for (Object o : (List<Object>) product.get("servers")) known |= String.valueOf(((Map<String, Object>) o).get("id")).equals(sid);
                if (!known || rid.isEmpty()) return ans(1, "need a known server_id and a role with roleId", null);
                a.roles.computeIfAbsent(sid, k -> new LinkedHashMap<>()).put(rid, role);
                a.lastServer = sid;
                return ans(0, "role kept", map("server_id", sid, "roleId", rid));
            }
            case "/pay/order": {
                if (a == null) return refused;
                if (product == null) return noProduct;
                Object ext = empty(p.get("ext")) ? null : parse(p.get("ext"));
                String gid = ext instanceof Map ? String.valueOf(((Map<String, Object>) ext).get("goodsId")) : "";
                String[] g = goods.get(gid);
                if (g == null) return ans(88888, "goods not on sale: " + gid, null);
                String id = "O" + System.currentTimeMillis() + (++seq);
                Map<String, Object> o = map("order_id", id, "user_id", a.uid, "product_id", p.get("product_id"), "server_id", p.get("server_id"),
                        "cp_order", p.get("cp_order"), "goods_id", gid, "pay_coins", g[4].trim(), "paid", false);
                orders.put(id, o);
                return ans(0, "order created", map("order_id", id, "goods_id", gid, "pay_coins", g[4].trim()));
            }
            case "/push/token":
                if (empty(p.get("uniqueIdentifier")) || empty(p.get("token"))) return ans(1, "uniqueIdentifier and token required", null);
                pushTokens.put(p.get("uniqueIdentifier"), p.get("token"));
                return ans(0, "token kept", map("uniqueIdentifier", p.get("uniqueIdentifier"), "token", p.get("token"), "user_id", p.get("user_id")));
            case "/push/report":
                if (empty(p.get("batch_id")) || !Arrays.asList("opened", "closed").contains(p.get("action"))) return ans(1, "batch_id and action opened|closed required", null);
                reports.add("push " + p.get("action") + " " + p.get("batch_id") + " " + p.get("user_id"));
                return ans(0, "reported", map("batch_id", p.get("batch_id"), "action", p.get("action")));
            case "/track":
                if (empty(p.get("tag"))) return ans(1, "tag required", null);
                reports.add("track " + p.get("tag") + " " + p.get("msg"));
                return ans(0, "tracked", map("count", reports.size()));
            case "/indulge/time": {
                String card = String.valueOf(p.get("i"));
                Account who = auth(p.get("s"));
                if (who == null || !card.equals("ID" + who.uid)) return "refused";
                long left = ((Number) data.get("indulge_minutes")).longValue() - (System.currentTimeMillis() - who.loginAt) / 60000;
                return String.valueOf(Math.max(0, left));
            }
            case "/ip/country":
                for (Object o : (List<Object>) data.get("ip_country")) {
                    List<Object> e = (List<Object>) o;
                    if (remote.startsWith((String) e.get(0))) return ans(0, "ok", map("ip", remote, "country", e.get(1)));
                }
                return ans(105, "no country for address " + remote, null);
            case "/web/usercenter":
                return a == null ? page("User center", "Please sign in first.")
                        : page("User center", "Account " + a.type + "_" + a.uid + " (id " + a.uid + "), roles on " + a.roles.size() + " server(s).");
            case "/web/questionnaire":
                return empty(p.get("number")) || empty(p.get("user_id")) ? page("Questionnaire", "No such questionnaire.")
                        : page("Questionnaire " + p.get("number"), "Questions for user " + p.get("user_id") + ".");
            default:
                Matcher m = PAY.matcher(path);
                return m.matches() ? verify(m.group(1), p) : null;
        }
    }

    /** Checks a Google Play purchase against its order; 0 credits once, 205/400/603 are final refusals, 302 is not. */
    @SuppressWarnings("unchecked")
    private String verify(String name, Map<String, String> p) {
        boolean known = false;
        for (Object o : ((Map<String, Object>) data.get("products")).values())
            known |= name.equals(((Map<String, Object>) ((Map<String, Object>) o).get("settings")).get("googleplay_interface"));
        if (!known) return ans(404, "no pay interface " + name, null);
        String json = p.get("signture_data");
        if (empty(json) || !hmac(json).equals(p.get("signture"))) return ans(302, "signature does not match the purchase data", null);
        Map<String, Object> pd = (Map<String, Object>) parse(json);
        Map<String, Object> o = orders.get(p.get("order_id"));
        if (o == null) return ans(400, "unknown order " + p.get("order_id"), null);
        if (!o.get("user_id").equals(p.get("user_id")) || !o.get("user_id").equals(pd.get("obfuscatedAccountId")))
            return ans(603, "order belongs to another user", null);
        String[] gid = String.valueOf(p.get("goods_id")).split("___");
        if (gid.length != 2 || !gid[0].equals(o.get("goods_id")) || !gid[0].equals(pd.get("productId")) || !gid[1].equals(o.get("order_id"))
                || !String.valueOf(pd.get("obfuscatedProfileId")).startsWith(gid[1]))
            return ans(400, "purchase does not match the order", null);
        if (Boolean.TRUE.equals(o.get("paid"))) return ans(205, "order already paid", null);
        o.put("paid", true);
        o.put("history_id", "H" + (++seq));
        o.put("purchase", pd.get("orderId"));
        return ans(0, "success", map("order_id", o.get("order_id"), "goods_id", gid[0], "pay_coins", o.get("pay_coins"),
                "history_id", o.get("history_id"), "user_id", o.get("user_id"), "server_id", o.get("server_id"), "cp_order", o.get("cp_order")));
    }

    private String hmac(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Account auth(String token) {
        Object[] s = token == null ? null : sessions.get(token);
        return s == null || (Long) s[1] < System.currentTimeMillis() ? null : accounts.get((String) s[0]);
    }

    private long ttl() {
        return ((Number) data.get("token_ttl_minutes")).longValue() * 60000;
    }

    /** A new session token; the session keeps the login type it was opened with. */
    private String session(Account a, String type) {
        String t = UUID.randomUUID().toString().replace("-", "");
        a.loginAt = System.currentTimeMillis();
        sessions.put(t, new Object[]{a.uid, a.loginAt + ttl(), type});
        return t;
    }

    private static void name(Account a, String type) {
        if ("google".equals(type)) a.gg = "gg_" + a.uid;
        if ("facebook".equals(type)) a.fb = "fb_" + a.uid;
    }

    private Map<String, Object> user(Account a, String token, boolean isnew) {
        return map("user_id", a.uid, "uname", a.type + "_" + a.uid, "klsso", token, "isnew", isnew, "login_type", sessions.get(token)[2],
                "gg_name", a.gg, "fb_name", a.fb, "official_name", "", "email", "", "mobile", "", "idcard", "ID" + a.uid, "indulge", "1",
                "s", token, "last_areas", String.join(",", a.roles.keySet()), "game_area", a.lastServer);
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String ans(int code, String msg, Object data) {
        return js(map("retcode", code, "retmsg", msg, "data", data == null ? map() : data));
    }

    private static String page(String title, String text) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>" + esc(title)
                + "</h1><p>" + esc(text) + "</p></body></html>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String js(Object o) {
        if (o == null || o instanceof Number || o instanceof Boolean) return String.valueOf(o);
        StringBuilder b = new StringBuilder();
        if (o instanceof Map || o instanceof List) {
            boolean isMap = o instanceof Map;
            for (Object e : isMap ? ((Map<?, ?>) o).entrySet() : (List<?>) o) {
                b.append(b.length() == 0 ? "" : ",");
                if (isMap) b.append(js(String.valueOf(((Map.Entry<?, ?>) e).getKey()))).append(':').append(js(((Map.Entry<?, ?>) e).getValue()));
                else b.append(js(e));
            }
            return (isMap ? "{" : "[") + b + (isMap ? "}" : "]");
        }
        for (char c : o.toString().toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return "\"" + b + "\"";
    }

    static Object parse(String s) {
        int[] i = {0};
        Object v = value(s, i);
        space(s, i);
        if (i[0] != s.length()) throw new IllegalArgumentException("trailing text in JSON at " + i[0]);
        return v;
    }

    private static void space(String s, int[] i) {
        while (i[0] < s.length() && Character.isWhitespace(s.charAt(i[0]))) i[0]++;
    }

    private static Object value(String s, int[] i) {
        space(s, i);
        char c = s.charAt(i[0]);
        if (c == '{' || c == '[') {
            Map<String, Object> m = new LinkedHashMap<>();
            List<Object> l = new ArrayList<>();
            i[0]++;
            space(s, i);
            if (s.charAt(i[0]) == (c == '{' ? '}' : ']')) i[0]++;
            else do {
                if (c == '[') l.add(value(s, i));
                else {
                    String k = (String) value(s, i);
                    space(s, i);
                    if (s.charAt(i[0]++) != ':') throw new IllegalArgumentException("':' expected in JSON at " + i[0]);
                    m.put(k, value(s, i));
                }
                space(s, i);
            } while (s.charAt(i[0]++) == ',');
            if (s.charAt(i[0] - 1) != (c == '{' ? '}' : ']')) throw new IllegalArgumentException("bad JSON at " + i[0]);
            return c == '{' ? m : l;
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            for (i[0]++; (c = s.charAt(i[0]++)) != '"'; b.append(c)) {
                if (c != '\\') continue;
                c = s.charAt(i[0]++);
                if (c == 'u') {
                    c = (char) Integer.parseInt(s.substring(i[0], i[0] + 4), 16);
                    i[0] += 4;
                } else c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
            }
            return b.toString();
        }
        int start = i[0];
        while (i[0] < s.length() && ",]} \t\r\n".indexOf(s.charAt(i[0])) < 0) i[0]++;
        String t = s.substring(start, i[0]);
        if (t.equals("true") || t.equals("false")) return Boolean.valueOf(t);
        if (t.equals("null")) return null;
        return t.matches("-?\\d+") ? (Object) Long.valueOf(t) : (Object) Double.valueOf(t);
    }
}
