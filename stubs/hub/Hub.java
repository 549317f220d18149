// Hub server replacement (stubs/): the real hub cannot be had, so this small JDK-only server does
// its work for the app's Net. POST /update keeps, per group and name, the latest fix, the highest
// speed and the recent trail; GET /riders?group=G answers the group's riders updated within the
// expiry. Start: java -Dhub.expiry=SECONDS stubs/hub/Hub.java PORT (expiry 300 s by default).
package hub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Both handlers share the nested groups map and touch it only while holding its lock. update fills
 * it from fields that the FIELD pattern picks out of the body, and answers 204, or 400 when ts,
 * lat, lng, name or group is missing or a number fails to parse. riders builds its JSON array by
 * string formatting and skips stale riders without removing them.
 */
public final class Hub {
  private static final int TRAIL_POINTS = 200;
  // "key": "string" | null | number, as the app's flat JSON bodies hold them.
  private static final Pattern FIELD =
      Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|null|([-+0-9.eE]+))");

  private static final class Rider {
    Map<String, String> last;
    double tsSeconds;
    long received;
    Double maxSpeed;
    final ArrayDeque<String> trail = new ArrayDeque<>();
  }

  private final Map<String, Map<String, Rider>> groups = new HashMap<>();
  private final long expiryMs;
  private final HttpServer server;

  public Hub(int port, long expiryMs) throws IOException {
    this.expiryMs = expiryMs;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/update", this::update);
    server.createContext("/riders", this::riders);
    server.start();
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private void update(HttpExchange ex) throws IOException {
    int code = 204;
    try {
      Map<String, String> f = new HashMap<>();
      Matcher m = FIELD.matcher(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      while (m.find()) f.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
      double tsSeconds = Double.parseDouble(f.get("ts")) / 1000;
      String point = "[" + Double.parseDouble(f.get("lat")) + "," + Double.parseDouble(f.get("lng")) + "]";
      if (f.get("name") == null || f.get("group") == null) throw new IllegalArgumentException();
      synchronized (groups) {
        Rider r = groups.computeIfAbsent(f.get("group"), g -> new HashMap<>())
            .computeIfAbsent(f.get("name"), n -> new Rider());
        r.last = f;
        r.tsSeconds = tsSeconds;
        r.received = System.currentTimeMillis();
        if (f.get("speed") != null) {
          double speed = Double.parseDouble(f.get("speed"));
          if (r.maxSpeed == null || speed > r.maxSpeed) r.maxSpeed = speed;
        }
        r.trail.addLast(point);
        if (r.trail.size() > TRAIL_POINTS) r.trail.removeFirst();
      }
    } catch (RuntimeException e) {
      code = 400;
    }
    ex.sendResponseHeaders(code, -1);
    ex.close();
  }

  private void riders(HttpExchange ex) throws IOException {
    String group = null;
    String query = ex.getRequestURI().getRawQuery();
    for (String kv : query == null ? new String[0] : query.split("&")) {
      if (kv.startsWith("group=")) group = URLDecoder.decode(kv.substring(6), StandardCharsets.UTF_8);
    }
    StringBuilder out = new StringBuilder("[");
    long now = System.currentTimeMillis();
    synchronized (groups) {
      for (Rider r : groups.getOrDefault(group, Map.of()).values()) {
        if (now - r.received > expiryMs) continue;
        Map<String, String> f = r.last;
        if (out.length() > 1) out.append(',');
        out.append(String.format(
            "{\"name\":\"%s\",\"group\":\"%s\",\"lat\":%s,\"lng\":%s,\"ts\":%s,\"heading\":%s,"
                + "\"altitude\":%s,\"speed\":%s,\"accuracy\":%s,\"max_speed\":%s,\"trail\":[%s]}",
            f.get("name"), f.get("group"), f.get("lat"), f.get("lng"),
            r.tsSeconds, f.get("heading"), f.get("altitude"),
            f.get("speed"), f.get("accuracy"), r.maxSpeed, String.join(",", r.trail)));
      }
    }
    byte[] body = out.append(']').toString().getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json");
    ex.sendResponseHeaders(200, body.length);
    ex.getResponseBody().write(body);
    ex.close();
  }

  public static void main(String[] args) throws IOException {
    Hub hub = new Hub(Integer.parseInt(args[0]), Long.getLong("hub.expiry", 300) * 1000);
    System.out.println("hub listening on 127.0.0.1:" + hub.port());
  }
}
