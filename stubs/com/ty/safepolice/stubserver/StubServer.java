// Stand-in of the app's server (http://203.0.113.x:8080/security-api/...) for local runs and tests: a loopback JDK HTTP server.
package com.ty.safepolice.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private final HttpServer server;
    private final ExecutorService executor;
    private final Api api;
    private final Map<String, Upload> files = new HashMap<>();
    private int nextFile = 1;

    /** One uploaded file part. */
    static class Upload {
        String name;
        byte[] bytes;
    }

    /** A request's form fields and file parts (form-urlencoded or multipart), both by name. */
    static class Request {
        final String path;
        final Map<String, List<String>> fields = new LinkedHashMap<>();
        final Map<String, List<Upload>> uploads = new LinkedHashMap<>();

        Request(String path) {
            this.path = path;
        }

        String get(String name) {
            List<String> values = fields.get(name);
            return values == null ? "" : values.get(0).trim();
        }

        List<Upload> files(String name) {
            List<Upload> list = uploads.get(name);
            return list == null ? new ArrayList<Upload>() : list;
        }
    }

    private StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        api = new Api(this);
    }

    public static StubServer start(int port) throws IOException {
        StubServer stub = new StubServer(port);
        stub.server.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 43210);
        System.out.println("stub server on " + stub.baseUrl() + "/security-api/");
    }

    /** Keeps an uploaded file and returns the absolute URL that serves it back. */
    synchronized String store(Upload upload) {
        String id = String.valueOf(nextFile++);
        files.put(id, upload);
        try {
            return baseUrl() + "/files/" + id + "/" + URLEncoder.encode(upload.name, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                Upload file;
                synchronized (this) {
                    file = files.get(path.split("/")[2]);
                }
                if (file == null) {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, mimeType(file.name), file.bytes);
                }
            } else if (path.startsWith("/security-api/")) {
                Request req = parse(ex, path.substring("/security-api/".length()));
                Map<String, Object> answer;
                synchronized (api) {
                    answer = api.handle(req);
                }
                send(ex, 200, "application/json;charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("code", 500);
            answer.put("message", "服务器错误：" + e);
            send(ex, 500, "application/json;charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String mimeType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".wav")) return "audio/wav";
        if (n.endsWith(".amr")) return "audio/amr";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".mp4")) return "video/mp4";
        return "application/octet-stream";
    }

    private static Request parse(HttpExchange ex, String path) throws IOException {
        Request req = new Request(path);
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) parseForm(req, query);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readAll(ex.getRequestBody());
        if (type != null && type.toLowerCase().startsWith("multipart/")) {
            parseMultipart(req, body, boundary(type));
        } else if (body.length > 0) {
            parseForm(req, new String(body, StandardCharsets.UTF_8));
        }
        return req;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void parseForm(Request req, String form) throws UnsupportedEncodingException {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            req.fields.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
    }

    private static String boundary(String contentType) {
        for (String param : contentType.split(";")) {
            param = param.trim();
            if (param.toLowerCase().startsWith("boundary=")) {
                String b = param.substring("boundary=".length());
                return b.startsWith("\"") ? b.substring(1, b.length() - 1) : b;
            }
        }
        throw new IllegalArgumentException("multipart body without boundary");
    }

    /** Splits the body at "--boundary"; each part is headers, a blank line, then content up to CRLF before the next delimiter. */
    private static void parseMultipart(Request req, byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headersEnd);
            if (headersEnd < 0 || next < 0) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] content = new byte[next - headersEnd - 4];
            System.arraycopy(body, headersEnd + 4, content, 0, content.length);
            String name = null;
            String filename = null;
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-disposition:")) {
                    name = dispositionParam(line, "name");
                    filename = dispositionParam(line, "filename");
                }
            }
            if (name != null) {
                if (filename == null) {
                    req.fields.computeIfAbsent(name, k -> new ArrayList<>()).add(new String(content, StandardCharsets.UTF_8));
                } else {
                    Upload upload = new Upload();
                    upload.name = filename.substring(filename.lastIndexOf('/') + 1);
                    upload.bytes = content;
                    req.uploads.computeIfAbsent(name, k -> new ArrayList<>()).add(upload);
                }
            }
            pos = next + 2;
        }
    }

    private static String dispositionParam(String line, String key) {
        for (String param : line.split(";")) {
            param = param.trim();
            if (param.startsWith(key + "=")) {
                String value = param.substring(key.length() + 1);
                return value.startsWith("\"") ? value.substring(1, value.length() - 1) : value;
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        if (from < 0) return -1;
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
