/*
 * Stand-in for the vendor's update host (updates.vendor.example), which can't be had here.
 * It serves the files of one folder over HTTPS, as they are: the manifest at
 * pos/stable/latest-android.json and the APK beside it. A missing file gets 404.
 *
 * Start: java stubs/UpdateServer.java FOLDER KEYSTORE PASSWORD   (listens on port 443)
 * The tests start it in their own JVM (see README).
 */
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer {
  private UpdateServer() {
  }

  public static HttpsServer start(int port, Path folder, String keyStore, char[] password)
      throws Exception {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream(keyStore)) {
      keys.load(input, password);
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keyManagers.getKeyManagers(), null, null);

    Path root = folder.toAbsolutePath().normalize();
    HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", exchange -> {
      Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
      if (!file.startsWith(root) || !Files.isRegularFile(file)) {
        exchange.sendResponseHeaders(404, -1);
      } else {
        String name = file.getFileName().toString();
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".json")
            ? "application/json" : "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(200, Files.size(file));
        try (OutputStream output = exchange.getResponseBody()) {
          Files.copy(file, output);
        }
      }
      exchange.close();
    });
    server.start();
    return server;
  }

  public static void main(String[] args) throws Exception {
    start(443, Paths.get(args[0]), args[1], args[2].toCharArray());
    System.out.println("Serving " + args[0] + " on https://updates.vendor.example/ (port 443)");
  }
}
