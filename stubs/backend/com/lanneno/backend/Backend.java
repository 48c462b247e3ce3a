/*
 * Stand-in for the app's backend, which can't be had: a small server on this machine, plain JDK,
 * everything in memory. It serves every URL the app builds (Utils.VAR_HTTP + "api/..." and the
 * files under "ghostbox/"), and keeps the pushes it would send per device token; whoever plays
 * the push service fetches them from api/pushes?token=... and hands each to the app's relay.
 *
 * Start it alone from the project's root: java stubs/backend/com/lanneno/backend/Backend.java [port]
 */
package com.lanneno.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Backend {

    public static final int PORT = 18080;
    /** Every user's picture: a plain placeholder. */
    static final String PROFILE_PIC = "profile.png";

    static class User {
        String fname, lname, email, username, password, puk, token;
        final Set<String> follows = new LinkedHashSet<>();
        /** Contacts whose conversation this user removed from the inbox, until a new message. */
        final Set<String> removedConvs = new HashSet<>();
    }

    static class Message {
        String from, to, type, message = "", timestamp, fileName = "", fileUrl = "";
        boolean read;
        final Set<String> hiddenFrom = new HashSet<>();

        boolean between(String a, String b) {
            return from.equals(a) && to.equals(b) || from.equals(b) && to.equals(a);
        }
    }

    private final Map<String, User> byName = new LinkedHashMap<>();
    private final Map<String, User> byPuk = new HashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, List<Object>> pushes = new HashMap<>();
    private HttpServer server;

    public static Backend start(int port) throws IOException {
        Backend backend = new Backend();
        backend.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        backend.server.createContext("/", backend::handle);
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port);
        System.out.println("Backend stand-in on http://127.0.0.1:" + port + "/");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> q = parseForm(exchange.getRequestURI().getRawQuery());
        // a password is taken from a POST body only, never from the URL
        q.remove("password");
        if ("POST".equals(exchange.getRequestMethod())) {
            q.putAll(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        byte[] body;
        String type = "application/json; charset=utf-8";
        if (path.startsWith("ghostbox/")) {
            String name = path.substring("ghostbox/".length());
            body = name.equals(PROFILE_PIC) ? Files.readAllBytes(Paths.get("stubs/backend", PROFILE_PIC)) : files.get(name);
            type = URLConnection.guessContentTypeFromName(name);
        } else {
            Object answer = path.startsWith("api/") ? api(path.substring(4), q) : null;
            body = answer == null ? null : toJson(answer).getBytes(StandardCharsets.UTF_8);
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /** The answer to api/NAME, or null for an unknown NAME. */
    private Object api(String name, Map<String, String> q) {
        // the asker is "puk" on its own lists, "from" when it acts towards "to"
        User me = byPuk.get(q.containsKey("puk") ? q.get("puk") : q.getOrDefault("from", ""));
        User other = byPuk.get(q.getOrDefault("to", ""));
        switch (name) {
            case "register": {
                if (q.getOrDefault("username", "").isEmpty() || byName.containsKey(q.get("username"))) {
                    return refusal();
                }
                User u = new User();
                u.fname = q.get("f_name");
                u.lname = q.get("l_name");
                u.email = q.get("email");
                u.username = q.get("username");
                u.password = q.get("password");
                u.token = q.get("token");
                String puk = q.getOrDefault("puk", "");
                u.puk = puk.isEmpty() || puk.equals("null") || byPuk.containsKey(puk) ? UUID.randomUUID().toString() : puk;
                byName.put(u.username, u);
                byPuk.put(u.puk, u);
                return answer(List.of(userJson(u)));
            }
            case "login": {
                User u = byName.get(q.getOrDefault("username", ""));
                if (u == null || !u.password.equals(q.get("password"))) {
                    return refusal();
                }
                u.token = q.get("token");
                return answer(List.of(userJson(u)));
            }
            case "pushes": {
                List<Object> kept = pushes.remove(q.getOrDefault("token", ""));
                return answer(kept == null ? List.of() : kept);
            }
        }
        if (me == null) {
            return refusal();
        }
        switch (name) {
            case "search": {
                String query = q.getOrDefault("query", "").toLowerCase();
                List<Object> found = new ArrayList<>();
                for (User u : byName.values()) {
                    if (u != me && (u.username + " " + u.fname + " " + u.lname).toLowerCase().contains(query)) {
                        Map<String, Object> json = userJson(u);
                        json.put("isfriend", me.follows.contains(u.puk) ? "1" : "0");
                        found.add(json);
                    }
                }
                return answer(found);
            }
            case "contacts": {
                List<Object> contacts = new ArrayList<>();
                for (String puk : me.follows) {
                    contacts.add(userJson(byPuk.get(puk)));
                }
                return answer(contacts);
            }
            case "inbox": {
                // the newest conversation first
                Map<String, Integer> unread = new LinkedHashMap<>();
                for (int i = messages.size() - 1; i >= 0; i--) {
                    Message m = messages.get(i);
                    String with = m.from.equals(me.puk) ? m.to : m.to.equals(me.puk) ? m.from : null;
                    if (with != null && !me.removedConvs.contains(with)) {
                        unread.merge(with, m.to.equals(me.puk) && !m.read ? 1 : 0, Integer::sum);
                    }
                }
                List<Object> conversations = new ArrayList<>();
                for (Map.Entry<String, Integer> e : unread.entrySet()) {
                    Map<String, Object> json = userJson(byPuk.get(e.getKey()));
                    json.put("msgcounter", String.valueOf(e.getValue()));
                    conversations.add(json);
                }
                return answer(conversations);
            }
        }
        if (other == null) {
            return refusal();
        }
        switch (name) {
            case "follow":
                me.follows.add(other.puk);
                return answer(List.of());
            case "unfollow":
                me.follows.remove(other.puk);
                return answer(List.of());
            case "remove_conv":
                me.removedConvs.add(other.puk);
                return answer(List.of());
            case "send":
                addMessage(me, other, "msg", q.getOrDefault("message", ""), q.get("timestamp"), "", "");
                return answer(List.of());
            case "send_file": {
                Map<?, ?> sent = (Map<?, ?>) new JsonReader(q.getOrDefault("files_array", "{}")).read();
                for (Object item : (List<?>) sent.get("data")) {
                    Map<?, ?> f = (Map<?, ?>) item;
                    String fileName = Paths.get((String) f.get("file_name")).getFileName().toString();
                    String url = "files/" + (files.size() + 1) + "/" + fileName;
                    files.put(url, Base64.getMimeDecoder().decode((String) f.get("selected_file")));
                    addMessage(me, other, (String) f.get("type"), "", (String) f.get("timestamp"), fileName, url);
                }
                return answer(List.of());
            }
            case "chat": {
                List<Object> visible = new ArrayList<>();
                int hidden = 0;
                for (Message m : messages) {
                    if (!m.between(me.puk, other.puk)) {
                        continue;
                    }
                    if (m.hiddenFrom.contains(me.puk)) {
                        hidden++;
                        continue;
                    }
                    if (m.to.equals(me.puk)) {
                        m.read = true;
                    }
                    Map<String, Object> json = new LinkedHashMap<>();
                    json.put("user", m.from.equals(me.puk) ? "1" : "2");
                    json.put("type", m.type);
                    json.put("message", m.message);
                    json.put("timestamp", m.timestamp);
                    json.put("file_name", m.fileName);
                    json.put("file_url", m.fileUrl);
                    visible.add(json);
                }
                Map<String, Object> chat = answer(visible);
                chat.put("totalMsg", String.valueOf(hidden));
                return chat;
            }
            case "terminate":
                // hidden from both sides; the contact's chat closes after its countdown
                hideConversation(me, other, me.puk, other.puk);
                push(other, "close_conv", me);
                return answer(List.of());
            case "timeout":
                // the countdown is over: what came in meanwhile is hidden too
                hideConversation(me, other, me.puk);
                return answer(List.of());
            case "reveal":
                push(other, "reveal_conv", me);
                return answer(List.of());
            case "confirm_reveal":
                // "me" answers the request of "other"
                if ("yes".equals(q.get("answer"))) {
                    for (Message m : messages) {
                        if (m.between(me.puk, other.puk)) {
                            m.hiddenFrom.clear();
                        }
                    }
                    push(other, "accept_reveal", me);
                } else {
                    push(other, "decline_reveal", me);
                }
                return answer(List.of());
            default:
                return null;
        }
    }

    private void addMessage(User from, User to, String type, String text, String timestamp, String fileName, String url) {
        Message m = new Message();
        m.from = from.puk;
        m.to = to.puk;
        m.type = type;
        m.message = text;
        m.timestamp = timestamp;
        m.fileName = fileName;
        m.fileUrl = url;
        messages.add(m);
        from.removedConvs.remove(to.puk);
        to.removedConvs.remove(from.puk);
    }

    private void hideConversation(User a, User b, String... from) {
        for (Message m : messages) {
            if (m.between(a.puk, b.puk)) {
                m.hiddenFrom.addAll(List.of(from));
            }
        }
    }

    private void push(User to, String type, User from) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("type", type);
        data.put("from", from.puk);
        pushes.computeIfAbsent(to.token, t -> new ArrayList<>()).add(data);
    }

    private static Map<String, Object> userJson(User u) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("f_name", u.fname);
        json.put("l_name", u.lname);
        json.put("username", u.username);
        json.put("email", u.email);
        json.put("profile_pic", PROFILE_PIC);
        json.put("puk_token", u.puk);
        return json;
    }

    private static Map<String, Object> answer(List<Object> data) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("response", "1");
        json.put("data", data);
        return json;
    }

    private static Map<String, Object> refusal() {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("response", "0");
        return json;
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> values = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                values.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    static String toJson(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                out.append(out.length() > 1 ? "," : "").append(toJson(String.valueOf(e.getKey())))
                        .append(':').append(toJson(e.getValue()));
            }
            return out.append('}').toString();
        }
        if (value instanceof List) {
            StringBuilder out = new StringBuilder("[");
            for (Object item : (List<?>) value) {
                out.append(out.length() > 1 ? "," : "").append(toJson(item));
            }
            return out.append(']').toString();
        }
        StringBuilder out = new StringBuilder("\"");
        for (char c : value.toString().toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }

    /** Reads the JSON the app posts: objects, arrays, strings, numbers, true, false and null. */
    static class JsonReader {
        private final String s;
        private int i;

        JsonReader(String s) {
            this.s = s;
        }

        Object read() {
            skipSpace();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                skipSpace();
                if (s.charAt(i) == '}') {
                    i++;
                    return map;
                }
                do {
                    String key = (String) read();
                    next();
                    map.put(key, read());
                } while (next() == ',');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                skipSpace();
                if (s.charAt(i) == ']') {
                    i++;
                    return list;
                }
                do {
                    list.add(read());
                } while (next() == ',');
                return list;
            }
            if (c == '"') {
                StringBuilder out = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    char ch = s.charAt(i);
                    if (ch == '\\') {
                        ch = s.charAt(++i);
                        if (ch == 'u') {
                            ch = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                            i += 4;
                        } else if ("bfnrt".indexOf(ch) >= 0) {
                            ch = "\b\f\n\r\t".charAt("bfnrt".indexOf(ch));
                        }
                    }
                    out.append(ch);
                }
                i++;
                return out.toString();
            }
            int start = i;
            while (i < s.length() && ",}] \n\r\t".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            String word = s.substring(start, i);
            return word.equals("null") ? null : word.equals("true") || word.equals("false")
                    ? Boolean.valueOf(word) : Double.valueOf(word);
        }

        /** Consumes and returns the next character that is not white space. */
        private char next() {
            skipSpace();
            return s.charAt(i++);
        }

        private void skipSpace() {
            while (Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }
    }
}
