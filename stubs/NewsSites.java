/*
 * Stand-in for the news sites the app reads (BBC, The Register and the rest), which cannot be
 * reached here. It is an HTTP proxy on loopback: the app is pointed at it with the JVM's
 * http.proxyHost and http.proxyPort settings, so the addresses in the code stay as they are. A
 * request for http://HOST/PATH?QUERY is answered with the file stubs/sites/HOST/PATH?QUERY, and
 * with 404 when there is no such file. A folder's address is answered with its index.html.
 *
 * Run alone: java stubs/NewsSites.java [port]   (default 8089)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class NewsSites {
  public static final int DEFAULT_PORT = 8089;

  private static HttpServer running;

  /**
   * Starts the stand-in on 127.0.0.1:port, serving files from the folder sites. A port already
   * taken is taken to be this stand-in started before, as under another class loader.
   */
  public static synchronized void start(Path sites, int port) throws IOException {
    if (running != null) {
      return;
    }
    HttpServer server;
    try {
      server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    } catch (BindException e) {
      return;
    }
    server.createContext("/", exchange -> answer(sites, exchange));
    server.start();
    running = server;
  }

  private static void answer(Path sites, HttpExchange exchange) throws IOException {
    URI uri = exchange.getRequestURI();
    String host = uri.getHost() != null ? uri.getHost()
        : exchange.getRequestHeaders().getFirst("Host").replaceAll(":.*", "");
    String path = uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
    Path file = sites.resolve(host + path).normalize();
    if (Files.isDirectory(file)) {
      file = file.resolve("index.html");
    }
    byte[] body;
    int status;
    if (file.startsWith(sites) && Files.isRegularFile(file)) {
      body = Files.readAllBytes(file);
      status = 200;
      exchange.getResponseHeaders().set("Content-Type", contentType(file, body));
    } else {
      body = ("Not found: " + host + path).getBytes("UTF-8");
      status = 404;
    }
    // A length of -1 tells the server there is no body: Content-Length 0, not chunks.
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private static String contentType(Path file, byte[] body) {
    String name = file.getFileName().toString();
    if (name.endsWith(".png")) {
      return "image/png";
    }
    return new String(body, 0, Math.min(5, body.length)).equals("<?xml")
        ? "text/xml; charset=utf-8" : "text/html; charset=utf-8";
  }

  /** Starts the stand-in on the default port with the files of stubs/sites under this folder. */
  public static void start() throws IOException {
    start(Paths.get("stubs", "sites").toAbsolutePath(), DEFAULT_PORT);
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
    start(Paths.get("stubs", "sites").toAbsolutePath(), port);
    System.out.println("News sites stand-in on 127.0.0.1:" + port);
  }
}
