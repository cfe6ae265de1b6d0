// Stand-in for the summary service at summary-api.example, for runs and tests on this machine; it is
// not the real service. It listens as an HTTPS proxy on localhost, tunnels each CONNECT to its own
// HTTPS server with the key in stubs/summary-api.p12, checks what the client sends, and answers with
// the first sentence of each paragraph. Run from the project root:
//   SUMMARY_ACCESS_CODE=... java -cp target/amazing-note-taker.jar stubs/SummaryServer.java [PORT [LIMIT]]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONObject;

public class SummaryServer {
  private static final Pattern FIRST_SENTENCE = Pattern.compile("(?s).*?[.!?](?=\\s|$)");
  private static long windowStart;
  private static int summaries;

  public static void main(String[] args) throws Exception {
    String code = System.getenv("SUMMARY_ACCESS_CODE");
    if (code == null || code.isBlank()) { System.err.println("SUMMARY_ACCESS_CODE is not set"); System.exit(1); }
    int limit = args.length > 1 ? Integer.parseInt(args[1]) : 30;
    char[] password = "changeit".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream("stubs/summary-api.p12")) { keys.load(input, password); }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keyManagers.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/ai-advisor/v1/notes/summary", exchange -> answer(exchange, code, limit));
    server.start();
    ServerSocket proxy = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 8443, 50, InetAddress.getLoopbackAddress());
    System.out.println("Summary stand-in listening as an HTTPS proxy on port " + proxy.getLocalPort());
    while (true) {
      Socket client = proxy.accept();
      new Thread(() -> tunnel(client, server.getAddress().getPort())).start();
    }
  }

  private static void answer(HttpExchange exchange, String code, int limit) {
    try (exchange) {
      byte[] body = exchange.getRequestBody().readNBytes(65537);
      int status = 200;
      JSONObject reply = null;
      String text;
      if (!"POST".equals(exchange.getRequestMethod())) status = 405;
      else if (!("Bearer " + code).equals(exchange.getRequestHeaders().getFirst("Authorization"))) status = 401;
      else if (!"https://appassets.androidplatform.net".equals(exchange.getRequestHeaders().getFirst("Origin"))) status = 403;
      else if (body.length > 65536) status = 413;
      else if ((text = text(body)) == null) status = 400;
      else {
        long retryAfterSeconds = retryAfterSeconds(limit);
        if (retryAfterSeconds > 0) { status = 429; reply = new JSONObject().put("available", false).put("reason", "rate_limited").put("retryAfterSeconds", retryAfterSeconds); }
        else reply = new JSONObject().put("available", true).put("summary", summarize(text));
      }
      byte[] out = reply == null ? new byte[0] : reply.toString().getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
      exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
      exchange.getResponseBody().write(out);
    } catch (Exception failure) { failure.printStackTrace(); }
  }

  /** The body's non-blank string "text", or null when it is not a JSON object that holds one. */
  private static String text(byte[] body) {
    try { Object text = new JSONObject(new String(body, StandardCharsets.UTF_8)).opt("text"); return text instanceof String string && !string.isBlank() ? string : null; }
    catch (Exception notJson) { return null; }
  }

  /** Counts one summary in the current one-minute window: 0 while within the limit, else the whole seconds left in it. */
  private static synchronized long retryAfterSeconds(int limit) {
    long now = System.currentTimeMillis();
    if (now - windowStart >= 60000) { windowStart = now; summaries = 0; }
    if (summaries < limit) { summaries++; return 0; }
    return (windowStart + 60000 - now + 999) / 1000;
  }

  /** The first sentence of each paragraph, joined with one space and cut to 6000 characters. */
  private static String summarize(String text) {
    List<String> sentences = new ArrayList<>();
    for (String paragraph : text.split("\\n\\s*\\n")) {
      paragraph = paragraph.strip();
      if (paragraph.isEmpty()) continue;
      Matcher sentence = FIRST_SENTENCE.matcher(paragraph);
      sentences.add(sentence.lookingAt() ? sentence.group() : paragraph);
    }
    String summary = String.join(" ", sentences);
    return summary.substring(0, summary.offsetByCodePoints(0, Math.min(6000, summary.codePointCount(0, summary.length()))));
  }

  /** Answers one CONNECT and carries the tunnel both ways to the HTTPS server on its local port. */
  private static void tunnel(Socket client, int port) {
    try (client) {
      InputStream input = client.getInputStream();
      StringBuilder head = new StringBuilder();
      for (int next; head.indexOf("\r\n\r\n") < 0; head.append((char) next)) if ((next = input.read()) < 0) return;
      if (!head.toString().startsWith("CONNECT ")) { client.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII)); return; }
      try (Socket upstream = new Socket(InetAddress.getLoopbackAddress(), port)) {
        client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        Thread back = new Thread(() -> { try { upstream.getInputStream().transferTo(client.getOutputStream()); client.shutdownOutput(); } catch (Exception closed) {} });
        back.start();
        input.transferTo(upstream.getOutputStream());
        upstream.shutdownOutput();
        back.join();
      }
    } catch (Exception closed) {}
  }
}
