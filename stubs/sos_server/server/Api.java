// Stand-in for the app's server, sos_server/server/api.php, which can't be had here: a small
// working replacement on the JDK's HTTP server, listening on 127.0.0.1 at the port it is given.
// It keeps its users, circles, incidents, access logs and evidence in memory, prints on its
// console the OTP mail and the circle's alert links that the real server sends, serves uploaded
// evidence under uploads/ and reads its helplines from helplines.tsv beside it.
package sos_server.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Api {

    private static class User {
        String username, email, mobile, password, otp;
        boolean active;
        final List<Map<String, Object>> circle = new ArrayList<>(), logs = new ArrayList<>(), evidence = new ArrayList<>();
    }

    private static class Incident {
        User user;
        String latitude, longitude;
    }

    private final HttpServer http;
    private final Path uploads;
    private final List<User> users = new ArrayList<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final Map<String, Incident> incidents = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextContactId = 1;

    private Api(int port) throws IOException {
        uploads = Files.createTempDirectory("sos_uploads");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/sos_server/server/api.php", this::api);
        http.createContext("/sos_server/server/uploads/", this::download);
        http.start();
    }

    public static Api start(int port) throws IOException {
        return new Api(port);
    }

    /** The URL that AppConfig.SERVER_BASE_URL takes to reach this server. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/sos_server/server/api.php";
    }

    public void stop() {
        http.stop(0);
    }

    private void api(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) p.putAll(params(new String(body, StandardCharsets.UTF_8)));
        String action = p.getOrDefault("action", "");
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("status", "error");
        switch (action) {
            case "register": register(p, res); break;
            case "verify_otp": verifyOtp(p, res); break;
            case "login": login(p, res); break;
            case "get_helplines": res.put("status", "success"); res.put("helplines", helplines()); break;
            case "track": track(ex, p); return;
            default:
                String token = ex.getRequestHeaders().getFirst("Authorization");
                User user = sessions.get(token != null ? token : p.getOrDefault("auth_token", ""));
                if (user == null) res.put("message", "Session expired. Please login again.");
                else userAction(action, user, p, body, res);
        }
        send(ex, 200, "application/json", new Gson().toJson(res).getBytes(StandardCharsets.UTF_8));
    }

    private void register(Map<String, String> p, Map<String, Object> res) {
        String email = p.getOrDefault("email", ""), mobile = p.getOrDefault("mobile", "");
        if (email.isEmpty() || mobile.isEmpty() || p.getOrDefault("password", "").isEmpty()) { res.put("message", "All fields are required"); return; }
        for (User u : users) {
            if (u.active && (u.email.equalsIgnoreCase(email) || u.mobile.equals(mobile))) { res.put("message", "Email or mobile already registered"); return; }
        }
        // A pending registration of the same email or mobile is replaced by this one.
        users.removeIf(u -> u.email.equalsIgnoreCase(email) || u.mobile.equals(mobile));
        User u = new User();
        u.username = p.getOrDefault("username", ""); u.email = email; u.mobile = mobile; u.password = p.get("password");
        u.otp = String.format("%06d", random.nextInt(1_000_000));
        users.add(u);
        System.out.println("[mail to " + email + "] Your SOS Now verification code is " + u.otp);
        res.put("status", "success"); res.put("message", "OTP sent to " + email);
    }

    private void verifyOtp(Map<String, String> p, Map<String, Object> res) {
        for (User u : users) {
            if (!u.active && u.email.equalsIgnoreCase(p.getOrDefault("email", "")) && u.otp.equals(p.get("otp"))) {
                u.active = true;
                res.put("status", "success"); res.put("message", "Account verified");
                return;
            }
        }
        res.put("message", "Invalid OTP");
    }

    private void login(Map<String, String> p, Map<String, Object> res) {
        String id = p.getOrDefault("identifier", "");
        for (User u : users) {
            if (u.active && (u.email.equalsIgnoreCase(id) || u.mobile.equals(id)) && u.password.equals(p.get("password"))) {
                String token = UUID.randomUUID().toString();
                sessions.put(token, u);
                res.put("status", "success"); res.put("auth_token", token);
                res.put("user", Map.of("username", u.username, "email", u.email, "mobile", u.mobile));
                return;
            }
        }
        res.put("message", "Invalid credentials or account not verified");
    }

    private void userAction(String action, User user, Map<String, String> p, byte[] body, Map<String, Object> res) throws IOException {
        switch (action) {
            case "get_my_circle": res.put("circle", user.circle); break;
            case "add_circle_contact":
                Map<String, Object> c = new LinkedHashMap<>();
                c.put("id", nextContactId++); c.put("guardian_name", p.getOrDefault("name", ""));
                c.put("guardian_mobile", p.getOrDefault("mobile", "")); c.put("guardian_email", p.getOrDefault("email", ""));
                user.circle.add(c);
                break;
            case "delete_circle_contact":
                if (!user.circle.removeIf(m -> String.valueOf(m.get("id")).equals(p.get("contact_id")))) { res.put("message", "Member not found"); return; }
                break;
            case "get_access_logs": res.put("logs", user.logs); break;
            case "get_user_evidence": res.put("evidence", user.evidence); break;
            case "trigger_emergency":
                Incident in = new Incident();
                in.user = user; in.latitude = p.getOrDefault("latitude", "0"); in.longitude = p.getOrDefault("longitude", "0");
                String incident = UUID.randomUUID().toString();
                incidents.put(incident, in);
                for (Map<String, Object> m : user.circle) {
                    System.out.println("[alert to " + m.get("guardian_name") + ", " + m.get("guardian_mobile") + "] " + user.username
                            + " needs help. Live location: " + url() + "?action=track&incident=" + incident + "&viewer=" + m.get("id"));
                }
                res.put("incident_token", incident);
                break;
            case "upload_evidence":
                Incident owner = incidents.get(p.getOrDefault("incident_token", ""));
                if (owner == null || owner.user != user) { res.put("message", "Unknown incident"); return; }
                String name = Path.of(p.getOrDefault("file_name", "evidence")).getFileName().toString();
                Path file = uploads.resolve(p.get("incident_token")).resolve(name);
                Files.createDirectories(file.getParent());
                Files.write(file, body);
                Map<String, Object> e = new LinkedHashMap<>();
                e.put("evidence_type", p.getOrDefault("evidence_type", ""));
                e.put("file_url", url().replace("api.php", "uploads/" + p.get("incident_token") + "/" + name));
                e.put("created_at", now());
                e.put("sha256_hash", sha256(body));
                user.evidence.add(e);
                break;
            default: res.put("message", "Unknown action"); return;
        }
        res.put("status", "success");
    }

    /** The tracking link a circle member opens: records who opened it, when and from where. */
    private void track(HttpExchange ex, Map<String, String> p) throws IOException {
        Incident in = incidents.get(p.getOrDefault("incident", ""));
        if (in == null) { send(ex, 404, "text/plain", "Unknown incident".getBytes(StandardCharsets.UTF_8)); return; }
        for (Map<String, Object> m : in.user.circle) {
            if (String.valueOf(m.get("id")).equals(p.get("viewer"))) {
                Map<String, Object> log = new LinkedHashMap<>();
                log.put("viewer_email", m.get("guardian_email")); log.put("accessed_at", now());
                log.put("viewer_ip", ex.getRemoteAddress().getAddress().getHostAddress());
                in.user.logs.add(log);
            }
        }
        String page = in.user.username + "'s live location: https://maps.google.com/?q=" + in.latitude + "," + in.longitude;
        send(ex, 200, "text/plain", page.getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange ex) throws IOException {
        Path file = uploads.resolve(ex.getRequestURI().getPath().substring("/sos_server/server/uploads/".length())).normalize();
        if (file.startsWith(uploads) && Files.isRegularFile(file)) send(ex, 200, "application/octet-stream", Files.readAllBytes(file));
        else send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    private static List<Map<String, String>> helplines() throws IOException {
        List<Map<String, String>> list = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(Api.class.getResourceAsStream("helplines.tsv"), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                String[] f = line.split("\t");
                if (f.length == 2) list.add(Map.of("title", f[0], "tollfree_number", f[1]));
            }
        }
        return list;
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> p = new HashMap<>();
        if (raw == null || raw.isEmpty()) return p;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return p;
    }

    private static String sha256(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
