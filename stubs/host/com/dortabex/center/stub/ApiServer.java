/*
 * Stand-in for the app's API server (one URL, the action in "act"). It checks each request's
 * sign and decrypts its token the way HttpUtils and CryptoUtils build them, answers every act
 * from the data in stubdata/api.json and what it has been sent, serves the firmware files it
 * offers, and records every call it receives for tests to read.
 */
package com.dortabex.center.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ApiServer {

    public static final String OK = "200";
    public static final String BAD_SIGN = "401";
    public static final String UNKNOWN_ACT = "404";
    /** The request changed nothing (upload equal to the stored copy, delete of nothing). */
    public static final String DATA_HANDLE_ERROR = "1003";

    private static final String SIGN_SECRET = "YOUR_SIGN_SECRET";
    private static final String KEY_TEXT = "YOUR_CRYPTO_KEY";
    private static final List<String> RECORD_ONLY = Arrays.asList("click", "report", "deviceJump",
            "handleConn", "hardwareStat", "userOffset", "localGame", "openGame", "gameStart",
            "updateGradNum", "handleUpgradeStat", "officialGame");

    /** One call the server received. */
    public static class Call {
        /** The decrypted positional parameters (for activate, the device fields). */
        public final List<String> params;
        /** The other query or form fields, e.g. "cinfo" of a click report. */
        public final Map<String, String> fields;

        Call(List<String> params, Map<String, String> fields) {
            this.params = params;
            this.fields = fields;
        }
    }

    private final HttpServer server;
    private final JsonObject data;
    private final Map<String, List<Call>> calls = new HashMap<>();
    /** Uploaded user templates: store key -> game id -> template JSON. */
    private final Map<String, Map<String, String>> userTemplates = new HashMap<>();
    /** Open game-time logs: log id -> package. */
    private final Map<String, String> gameLogs = new HashMap<>();
    private int nextId = 1;

    /** Listens on 127.0.0.1 at port, 0 for a free one. */
    public ApiServer(int port) throws IOException {
        data = JsonParser.parseString(new String(resource("api.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The root that ServerConfig's setting takes, ending in '/'. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The calls received for act, oldest first. */
    public synchronized List<Call> calls(String act) {
        List<Call> list = calls.get(act);
        return list == null ? Collections.<Call>emptyList() : new ArrayList<>(list);
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = ApiServer.class.getClassLoader().getResourceAsStream("stubdata/" + name)) {
            if (in == null) {
                return null;
            }
            return readAll(in);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                byte[] file = path.contains("..") ? null : resource(path.substring("/files/".length()));
                send(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file, "application/octet-stream");
                return;
            }
            if (path.startsWith("/tutorial/")) {
                String page = "<html><body><h1>" + path.substring("/tutorial/".length()) + "</h1></body></html>";
                send(exchange, 200, page.getBytes(StandardCharsets.UTF_8), "text/html");
                return;
            }
            Map<String, String> fields = parseForm(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod())) {
                fields.putAll(parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
            }
            JsonObject reply;
            synchronized (this) {
                reply = answer(fields);
            }
            send(exchange, 200, reply.toString().replace("{base}", getBaseUrl()).getBytes(StandardCharsets.UTF_8), "application/json");
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, new byte[0], "text/plain");
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseForm(String text) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private JsonObject answer(Map<String, String> fields) throws Exception {
        String act = fields.remove("act");
        String appid = fields.remove("appid");
        String ts = fields.remove("ts");
        String nettype = fields.remove("nettype");
        String token = fields.remove("token");
        String sign = fields.remove("sign");
        if (act == null || token == null || sign == null
                || !sign.equals(sha256(act + appid + ts + nettype + token + SIGN_SECRET))) {
            return result(BAD_SIGN, "bad sign", null);
        }
        String plain = decrypt(URLDecoder.decode(token, "UTF-8"));
        List<String> p = new ArrayList<>(Arrays.asList(plain.split("\\|\\|", -1)));
        p.remove(p.size() - 1);
        List<Call> list = calls.get(act);
        if (list == null) {
            list = new ArrayList<>();
            calls.put(act, list);
        }
        list.add(new Call(p, fields));

        if (RECORD_ONLY.contains(act)) {
            return result(OK, "ok", new JsonObject());
        }
        switch (act) {
            case "activate": {
                JsonObject d = new JsonObject();
                d.addProperty("deviceid", "DEV" + (nextId++));
                d.add("mallUrl", data.get("mallUrl"));
                d.add("gestureSwitch", data.get("gestureSwitch"));
                d.add("ad", data.get("ad"));
                d.add("update", data.get("update"));
                return result(OK, "ok", d);
            }
            case "activationTutorial":
                return rows(data.get("tutorial"));
            case "handlelist":
                return rows(data.get("handlelist"));
            case "handleinfo": {
                // P1, P2, controller id, page, page size, language
                JsonObject row = new JsonObject();
                row.addProperty("tutorialUrl", "{base}tutorial/" + p.get(2) + "_" + p.get(5));
                return rows(one(row));
            }
            case "handleupgrade":
                return firmware(p);
            case "mapping": {
                JsonArray rows = new JsonArray();
                for (JsonElement pkg : data.getAsJsonArray("mapping")) {
                    JsonObject row = new JsonObject();
                    row.add("packname", pkg);
                    rows.add(row);
                }
                return rows(rows);
            }
            case "keymapping2":
            case "keymapExkey":
                return templates(act, p.get(3));
            case "keyMouseMap":
                return templates(act, p.get(2));
            case "keyArea": {
                JsonArray rows = new JsonArray();
                JsonArray areas = data.getAsJsonObject("keyArea").getAsJsonArray(p.get(2));
                for (JsonElement area : areas == null ? new JsonArray() : areas) {
                    JsonObject row = new JsonObject();
                    row.add("keyselect", area);
                    rows.add(row);
                }
                return rows(rows);
            }
            case "gameDesc": {
                JsonElement desc = data.getAsJsonObject("gameDesc").get(p.get(1));
                return desc == null ? result(OK, "no description", new JsonObject()) : result(OK, "ok", desc);
            }
            case "gameTime":
                return gameTime(p);
            case "userkey":
            case "userKeyMouseKey":
                return userTemplates(act, p);
            default:
                list.remove(list.size() - 1);
                return result(UNKNOWN_ACT, "unknown act", null);
        }
    }

    /** handleupgrade: hardware, chip, project, device firmware number (decimal, "" to download), type, ... */
    private JsonObject firmware(List<String> p) {
        JsonObject own = data.getAsJsonObject("firmware").getAsJsonObject(p.get(4));
        JsonArray rows = new JsonArray();
        // A device that runs a newer build than the server's gets no offer.
        if (own != null && (p.get(3).isEmpty()
                || Integer.parseInt(own.get("firmwareNum").getAsString()) >= Integer.parseInt(p.get(3)))) {
            JsonObject row = new JsonObject();
            row.add("firmwareNum", own.get("firmwareNum"));
            row.add("gradId", own.get("gradId"));
            row.addProperty("downPath", "{base}files/firmware/" + own.get("file").getAsString());
            rows.add(row);
        }
        return rows(rows);
    }

    private JsonObject templates(String act, String pkg) {
        JsonElement list = data.getAsJsonObject("templates").getAsJsonObject(act).get(pkg);
        return rows(list == null ? new JsonArray() : list);
    }

    /** gameTime: account, game, log id; the first report of a session opens a log, the next closes it. */
    private JsonObject gameTime(List<String> p) {
        String logId = p.get(2);
        if (logId.isEmpty()) {
            logId = "LOG" + (nextId++);
            gameLogs.put(logId, p.get(1));
        } else if (gameLogs.remove(logId) == null) {
            return result(DATA_HANDLE_ERROR, "no such log", null);
        }
        JsonObject d = new JsonObject();
        d.addProperty("logId", logId);
        return result(OK, "ok", d);
    }

    /**
     * userkey / userKeyMouseKey: device id, account, model, then game id, game name, template
     * JSON, "", "", "del" to delete, and for userkey the mode. No game id: the stored templates.
     */
    private JsonObject userTemplates(String act, List<String> p) {
        String store = act + "|" + p.get(0) + "|" + p.get(1) + ("userkey".equals(act) ? "|" + p.get(p.size() - 1) : "");
        Map<String, String> games = userTemplates.get(store);
        if (games == null) {
            games = new LinkedHashMap<>();
            userTemplates.put(store, games);
        }
        String gameId = p.size() > 3 ? p.get(3) : "";
        if (gameId.isEmpty()) {
            JsonArray rows = new JsonArray();
            for (String json : games.values()) {
                rows.add(JsonParser.parseString(json));
            }
            return rows(rows);
        }
        if (p.size() > 8 && "del".equals(p.get(8))) {
            return games.remove(gameId) == null ? result(DATA_HANDLE_ERROR, "nothing to delete", null) : result(OK, "deleted", null);
        }
        String json = p.get(5);
        JsonParser.parseString(json);
        if (json.equals(games.get(gameId))) {
            return result(DATA_HANDLE_ERROR, "unchanged", null);
        }
        games.put(gameId, json);
        return result(OK, "saved", null);
    }

    private static JsonArray one(JsonElement row) {
        JsonArray rows = new JsonArray();
        rows.add(row);
        return rows;
    }

    private static JsonObject rows(JsonElement rows) {
        JsonObject d = new JsonObject();
        d.add("rows", rows);
        return result(OK, "ok", d);
    }

    private static JsonObject result(String code, String msg, JsonElement d) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("msg", msg);
        if (d != null) {
            reply.add("data", d);
        }
        return reply;
    }

    private static String sha256(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static String decrypt(String text) throws Exception {
        byte[] key = MessageDigest.getInstance("MD5").digest(KEY_TEXT.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    /** Runs the server alone: java ApiServer [port]. */
    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("API server at " + server.getBaseUrl());
    }
}
