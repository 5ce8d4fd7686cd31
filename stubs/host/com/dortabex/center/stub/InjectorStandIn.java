/*
 * Stand-in for the injector program, the process that injects touches into games and that the
 * app reaches over a local socket. It listens on 127.0.0.1 (the app connects to localhost:6666),
 * answers the app's verify#Joyu with version: and version_name:, sends inGame#<package> and
 * disGame when told to, and keeps every line the app sends (set_game, set_key, set_keyboard,
 * mouse and status actions), unpacking the gzip forms, for a run to read.
 */
package com.dortabex.center.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class InjectorStandIn {

    public static final int PORT = 6666;

    private final ServerSocket serverSocket;
    private final int version;
    private final List<JsonObject> received = new ArrayList<>();
    private volatile Socket client;

    /** Listens on 127.0.0.1 at port and answers the handshake with version. */
    public InjectorStandIn(int port, int version) throws IOException {
        this.version = version;
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread thread = new Thread(this::acceptLoop, "injector-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                client = socket;
                // The app probes the link with TCP urgent data; it must not mix into the lines.
                socket.setOOBInline(false);
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    onLine(line.trim());
                }
            } catch (IOException e) {
                // the app went away or stop() closed the server; wait for the next connection
            } finally {
                client = null;
            }
        }
    }

    private void onLine(String line) throws IOException {
        if (line.isEmpty()) {
            return;
        }
        JsonObject msg;
        try {
            msg = JsonParser.parseString(line).getAsJsonObject();
        } catch (RuntimeException e) {
            msg = new JsonObject();
            msg.addProperty("action", line);
        }
        synchronized (this) {
            received.add(msg);
            notifyAll();
        }
        if ("verify#Joyu".equals(action(msg))) {
            send("version:" + version);
            send("version_name:" + version / 100 + "." + version / 10 % 10 + "." + version % 10);
        }
    }

    /** Sends one message to the app in its own write. */
    public void send(String message) throws IOException {
        Socket socket = client;
        if (socket == null) {
            throw new IOException("the app is not connected");
        }
        OutputStream out = socket.getOutputStream();
        synchronized (out) {
            out.write((message + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    /** The game with this package came to the front. */
    public void gameStarted(String packageName) throws IOException {
        send("inGame#" + packageName);
    }

    /** The game left the front. */
    public void gameStopped() throws IOException {
        send("disGame");
    }

    public boolean isConnected() {
        return client != null;
    }

    /** Every message received so far whose action starts with prefix, oldest first. */
    public synchronized List<JsonObject> received(String prefix) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject msg : received) {
            if (action(msg).startsWith(prefix)) {
                list.add(msg);
            }
        }
        return list;
    }

    /** The package names of a set_game message, plain array or gzip string. */
    public static List<String> games(JsonObject setGame) {
        JsonElement games = setGame.get("games");
        JsonArray array = games.isJsonArray() ? games.getAsJsonArray()
                : JsonParser.parseString(unpack(games.getAsString())).getAsJsonArray();
        List<String> names = new ArrayList<>();
        for (JsonElement game : array) {
            names.add(game.getAsJsonObject().get("packname").getAsString());
        }
        return names;
    }

    /** The template of a set_key or set_keyboard message, plain or gzip. */
    public static JsonObject template(JsonObject setKey) {
        return JsonParser.parseString(unpack(setKey.get("keys").getAsString())).getAsJsonObject();
    }

    /** A JSON text as it is, or the gzip bytes carried one per char (ISO-8859-1) unpacked. */
    static String unpack(String text) {
        if (text.startsWith("{") || text.startsWith("[")) {
            return text;
        }
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalArgumentException("neither JSON nor gzip: " + text, e);
        }
    }

    private static String action(JsonObject msg) {
        return msg.has("action") ? msg.get("action").getAsString() : "";
    }

    public void stop() {
        try {
            serverSocket.close();
            Socket socket = client;
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
            // already closed
        }
    }
}
