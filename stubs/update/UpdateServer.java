/*
 * Stand-in for the app's update server, for runs on a machine without it. It serves a folder made
 * by make-apk.sh over HTTPS on 127.0.0.1:443, the port that OnlineUpdate.BASE implies:
 * GET /updates/jv31/version.json and GET /updates/jv31/<file>.apk, anything else 404.
 * version.json is computed on each request: its "controller" entry takes versionCode, versionName,
 * packageName, notes, date and file from release.properties in the folder, and size and sha256
 * from the APK's bytes as they are then. updates.example reaches it through stubs/update/hosts.
 *
 * Run: java stubs/update/UpdateServer.java [folder, default target/update]
 */
package basmalla.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer {
    public static final char[] PASSWORD = "basmalla".toCharArray();
    static final String PREFIX = "/updates/jv31/";
    private final HttpsServer server;
    private final Path folder;

    private UpdateServer(Path folder) throws Exception {
        this.folder = folder;
        KeyStore keys = load(folder.resolve("tls.p12"));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
    }

    public static UpdateServer start(Path folder) throws Exception {
        UpdateServer s = new UpdateServer(folder);
        s.server.start();
        return s;
    }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws Exception {
        Path folder = Paths.get(args.length > 0 ? args[0] : "target/update");
        start(folder);
        System.out.println("Update server stand-in on https://127.0.0.1:443" + PREFIX + " serving " + folder);
    }

    static KeyStore load(Path p12) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(p12.toFile())) { store.load(in, PASSWORD); }
        return store;
    }

    /** The signing certificate (DER) of the key in a keystore that make-apk.sh made. */
    public static byte[] certificate(Path p12) throws Exception {
        KeyStore store = load(p12);
        return store.getCertificate(store.aliases().nextElement()).getEncoded();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 404;
        byte[] body = "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8);
        String type = "application/json";
        try {
            Properties release = new Properties();
            try (InputStream in = Files.newInputStream(folder.resolve("release.properties"))) { release.load(in); }
            String file = release.getProperty("file");
            Path apk = folder.resolve(file);
            if (exchange.getRequestMethod().equals("GET") && path.equals(PREFIX + "version.json")) {
                byte[] bytes = Files.readAllBytes(apk);
                String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
                body = String.format("{\"controller\":{\"versionCode\":%s,\"versionName\":\"%s\",\"packageName\":\"%s\",\"notes\":\"%s\",\"date\":\"%s\",\"file\":\"%s\",\"size\":%d,\"sha256\":\"%s\"}}",
                        release.getProperty("versionCode"), release.getProperty("versionName"), release.getProperty("packageName"),
                        release.getProperty("notes"), release.getProperty("date"), file, bytes.length, sha).getBytes(StandardCharsets.UTF_8);
                status = 200;
            } else if (exchange.getRequestMethod().equals("GET") && path.equals(PREFIX + file) && Files.isRegularFile(apk)) {
                body = Files.readAllBytes(apk);
                type = "application/vnd.android.package-archive";
                status = 200;
            }
        } catch (Exception e) {
            status = 500;
            body = ("{\"error\":\"" + e.getMessage() + "\"}").getBytes(StandardCharsets.UTF_8);
        }
        System.out.println("update server: GET " + path + " -> " + status + " (" + body.length + " bytes)");
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }
}
