package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's update server, which cannot be had. It listens on
 * 127.0.0.1 on a free port and serves, under {@link #baseUrl()}:
 * {@code <channel>/latest.json} as a signed "moyu-update-envelope-1" and {@code files/<sha[0:2]>/<sha>}
 * with byte ranges (200, 206 with Content-Range, 416). The envelope carries the app's key id but
 * is signed with a P-256 test key generated at run time, so the app's own key refuses it; only a
 * verifier given {@link #publicKey()} accepts it. {@link #cutNextAfter} ends the next package
 * response early, to exercise a resume.
 */
public final class StandInUpdateServer implements AutoCloseable {
    public static final String KEY_ID = "moyu-update-2026-09";
    public final List<String> ranges = Collections.synchronizedList(new ArrayList<>());
    public volatile int manifestRequests;
    private final Map<String, byte[]> envelopes = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final KeyPair keys;
    private final HttpServer server;
    private volatile int cutAfter = -1;

    public StandInUpdateServer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        keys = generator.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/updates/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/updates/";
    }

    /** The test key's X.509 SubjectPublicKeyInfo in standard Base64. */
    public String publicKey() {
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    /** Signs the manifest with the test key and serves the envelope for the channel. */
    public void publish(String channel, String manifestJson) throws Exception {
        byte[] payload = manifestJson.getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(keys.getPrivate());
        signer.update(payload);
        String envelope = "{\"format\":\"moyu-update-envelope-1\",\"keyId\":\"" + KEY_ID + "\",\"payload\":\""
                + Base64.getEncoder().encodeToString(payload) + "\",\"signature\":\""
                + Base64.getEncoder().encodeToString(signer.sign()) + "\"}";
        envelopes.put(channel, envelope.getBytes(StandardCharsets.UTF_8));
    }

    /** Serves body as a package file and returns its SHA-256 (lowercase hex). */
    public String addPackage(byte[] body) throws Exception {
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(body)) sha.append(String.format("%02x", b));
        addFile(sha.toString(), body);
        return sha.toString();
    }

    /** Serves body under the given hash, whether it matches or not. */
    public void addFile(String sha, byte[] body) {
        files.put("files/" + sha.substring(0, 2) + "/" + sha, body);
    }

    /** The next package response stops after this many body bytes and drops the connection. */
    public void cutNextAfter(int bytes) {
        cutAfter = bytes;
    }

    /**
     * A manifest (schema 1) whose latest release is versionCode, listed with the release before
     * it; versions read like "2.0.5" for 205.
     */
    public static String manifest(String channel, long sequence, long versionCode, String sha, long bytes,
                                  boolean mandatory) {
        String v = version(versionCode);
        return "{\"schema\":1,\"product\":\"MoyuMasterAndroid\",\"channel\":\"" + channel + "\",\"sequence\":" + sequence
                + ",\"latest\":{\"version\":\"" + v + "\",\"displayVersion\":\"" + v + "\",\"versionCode\":" + versionCode
                + ",\"releasedAt\":\"2026-09-01\",\"applicationId\":\"fun.welnotix.moyumaster\",\"minUpdaterSchema\":1,"
                + "\"minSdk\":26,\"mandatory\":" + mandatory + ",\"apk\":{\"sha256\":\"" + sha + "\",\"bytes\":" + bytes + "}},"
                + "\"releases\":[{\"version\":\"" + v + "\",\"displayVersion\":\"" + v + "\",\"versionCode\":" + versionCode
                + ",\"date\":\"2026-09-01\",\"title\":\"摸鱼更顺手\",\"notes\":[\"新增 " + v + " 的改进\",\"修复若干问题\"]},"
                + "{\"version\":\"" + version(versionCode - 1) + "\",\"displayVersion\":\"" + version(versionCode - 1)
                + "\",\"versionCode\":" + (versionCode - 1) + ",\"date\":\"2026-08-01\",\"notes\":[\"" + version(versionCode - 1)
                + " 的说明\"]}]}";
    }

    private static String version(long code) {
        return code / 100 + "." + code / 10 % 10 + "." + code % 10;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/updates/".length());
        try {
            if (path.endsWith("/latest.json")) {
                manifestRequests++;
                byte[] body = envelopes.get(path.substring(0, path.length() - "/latest.json".length()));
                send(exchange, body == null ? 404 : 200, body, body == null ? 0 : body.length);
                return;
            }
            byte[] file = files.get(path);
            if (file == null) {
                send(exchange, 404, null, 0);
                return;
            }
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(String.valueOf(range));
            int start = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            if (start >= file.length) {
                send(exchange, 416, null, 0);
                return;
            }
            if (range != null) {
                exchange.getResponseHeaders().set("Content-Range",
                        "bytes " + start + "-" + (file.length - 1) + "/" + file.length);
            }
            byte[] rest = java.util.Arrays.copyOfRange(file, start, file.length);
            int cut = cutAfter;
            cutAfter = -1;
            // A cut response is sent chunked and simply ends early, as a dropped transfer reads.
            exchange.sendResponseHeaders(range == null ? 200 : 206, cut >= 0 ? 0 : rest.length);
            OutputStream out = exchange.getResponseBody();
            out.write(rest, 0, cut >= 0 ? Math.min(cut, rest.length) : rest.length);
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body, int length) throws IOException {
        exchange.sendResponseHeaders(code, length == 0 ? -1 : length);
        if (body != null) exchange.getResponseBody().write(body);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
