/*
 * Stand-in for the video catalog server at catalog.example, which can't be had here: an HTTPS
 * server on this machine that serves the files under stubs/catalog/files with their content type.
 * Start it from the project's folder after a Maven build with `java stubs/catalog/CatalogServer.java`:
 * it listens on port 443 with target/catalog.p12, the certificate that the build makes with keytool.
 * The app's JVM finds it through stubs/hosts and trusts it through that same file (pom.xml's argLine).
 */
package catalog;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CatalogServer {
    public static final char[] PASSWORD = "changeit".toCharArray();

    public static HttpsServer start(int port, Path folder, Path keyStore) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        Path root = folder.toAbsolutePath().normalize();
        HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(file);
                exchange.getResponseHeaders().set("Content-Type", contentType(file.getFileName().toString()));
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    private static String contentType(String name) {
        if (name.endsWith(".json")) return "application/json";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".mp4")) return "video/mp4";
        return "application/octet-stream";
    }

    public static void main(String[] args) throws Exception {
        start(443, Path.of("stubs/catalog/files"), Path.of("target/catalog.p12"));
        System.out.println("Catalog stand-in serving https://catalog.example/ from stubs/catalog/files");
    }
}
